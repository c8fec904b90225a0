/*
 * Always reports a leading load as available, whatever listener is passed, since the argument is
 * never read.
 */
package app.adapter.leading;

import com.chad.library.adapter4.loadState.leading.LeadingLoadStateAdapter;

public final class LeadingLoadHelper {
    public static boolean hasLeadingLoad(
        LeadingLoadStateAdapter.OnLeadingListener target
    ) {
        return true;
    }
}
