/*
 * Creates an update-signals request builder for the given URI and leaves all further setup to the
 * caller.
 */
package signals;

import android.adservices.signals.UpdateSignalsRequest;
import android.net.Uri;

public final class SignalsHelper {
    public static UpdateSignalsRequest.Builder newUpdateSignalsRequestBuilder(Uri uri) {
        return new UpdateSignalsRequest.Builder(uri);
    }
}
