/*
 * Returns a fresh, unconfigured platform AdData.Builder on every call, with nothing set on it.
 */
package androidx.privacysandbox.ads.adservices.customaudience;

import android.adservices.common.AdData;

public final class AdDataBuilderFactory {
    public static AdData.Builder create() {
        return new AdData.Builder();
    }
}
