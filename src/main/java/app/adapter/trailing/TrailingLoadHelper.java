/*
 * Always reports a trailing load as available, whatever listener is passed, since the argument is
 * never read.
 */
package app.adapter.trailing;

import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter;

public final class TrailingLoadHelper {
    public static boolean hasTrailingLoad(
            TrailingLoadStateAdapter.OnTrailingListener target
    ) {
        return true;
    }
}
