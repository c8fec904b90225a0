/*
 * Starts a platform WebSourceParams.Builder from the given registration URI, which goes to the
 * builder constructor as is.
 */
package androidx.privacysandbox.ads.adservices.measurement;

import android.net.Uri;

public final class WebSourceParamsBuilderFactory {
    public static android.adservices.measurement.WebSourceParams.Builder create(Uri registrationUri) {
        return new android.adservices.measurement.WebSourceParams.Builder(registrationUri);
    }
}
