package androidx.privacysandbox.ads.adservices.measurement;

import android.net.Uri;

public final class Wwwwwwwwwwww {
    /**
     * The URI is handed to the builder as is, and nothing is validated here.
     */
    public static android.adservices.measurement.WebSourceParams.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Uri registrationUri) {
        return new android.adservices.measurement.WebSourceParams.Builder(registrationUri);
    }
}
