/*
 * Gives fixed behaviour for the view-holder lifecycle hooks of a multi-item adapter listener, and
 * each hook takes that listener as its first argument. The recycle, attach and detach hooks do
 * nothing. Recycle failure and view-type validity both answer false. Only the payload bind does
 * real work, by passing the call on to the listener's plain bind.
 */
package app.adapter.multiitem;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseMultiItemAdapter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MultiItemAdapterHelper {
    public static void onViewRecycled(
        BaseMultiItemAdapter.OnMultiItemAdapterListener target,
        @NotNull RecyclerView.ViewHolder holder
    ) {

    }

    public static boolean onFailedToRecycleView(
        BaseMultiItemAdapter.OnMultiItemAdapterListener target,
        @NotNull RecyclerView.ViewHolder holder
    ) {
        return false;
    }

    public static void onViewAttachedToWindow(
        BaseMultiItemAdapter.OnMultiItemAdapterListener target,
        @NotNull RecyclerView.ViewHolder holder
    ) {

    }

    public static void onViewDetachedFromWindow(
        BaseMultiItemAdapter.OnMultiItemAdapterListener target,
        @NotNull RecyclerView.ViewHolder holder
    ) {

    }

    public static void onBindViewHolderWithPayloads(
        BaseMultiItemAdapter.OnMultiItemAdapterListener target,
        @NotNull RecyclerView.ViewHolder holder,
        int position,
        @Nullable Object item,
        @NotNull List payloads
    ) {
        // Payloads are dropped here, so a partial update rebinds the whole item just as a full
        // bind would.
        target.onBind(holder, position, item);
    }

    public static boolean isItemViewTypeValid(
        BaseMultiItemAdapter.OnMultiItemAdapterListener target,
        int itemViewType
    ) {
        return false;
    }
}
