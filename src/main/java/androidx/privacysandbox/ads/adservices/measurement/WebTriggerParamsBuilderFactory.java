/*
 * Starts a platform WebTriggerParams.Builder from the given registration URI, which goes to the
 * builder constructor as is.
 */
package androidx.privacysandbox.ads.adservices.measurement;

import android.net.Uri;

public final class WebTriggerParamsBuilderFactory {
    public static android.adservices.measurement.WebTriggerParams.Builder create(Uri registrationUri) {
        return new android.adservices.measurement.WebTriggerParams.Builder(registrationUri);
    }
}
