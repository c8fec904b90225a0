/*
 * Starts a platform WebTriggerRegistrationRequest.Builder from a raw List of trigger parameters
 * and a destination URI. Both go to the constructor in that order, and this class checks neither
 * of them.
 */
package androidx.privacysandbox.ads.adservices.measurement;

import android.net.Uri;

import java.util.List;

public final class WebTriggerRegistrationRequestBuilderFactory {
    public static android.adservices.measurement.WebTriggerRegistrationRequest.Builder create(
            List triggerParams, Uri destination) {
        return new android.adservices.measurement.WebTriggerRegistrationRequest.Builder(triggerParams, destination);
    }
}
