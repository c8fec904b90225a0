/*
 * Creates a JobInfo.TriggerContentUri, passing the content URI and its integer flags unchanged to
 * the platform constructor.
 */
package androidx.work.impl.background.systemjob;

import android.app.job.JobInfo;
import android.net.Uri;

public final class TriggerContentUriFactory {
    public static JobInfo.TriggerContentUri create(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }
}
