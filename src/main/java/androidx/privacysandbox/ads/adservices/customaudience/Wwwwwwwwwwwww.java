package androidx.privacysandbox.ads.adservices.customaudience;

import android.adservices.common.AdData;

public final class Wwwwwwwwwwwww {
    /**
     * Each call returns a new builder, so callers never share builder state.
     */
    public static AdData.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
        return new AdData.Builder();
    }
}
