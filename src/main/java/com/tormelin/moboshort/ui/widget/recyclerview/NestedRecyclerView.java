/*
 * A list that takes a drag away from its children only when the drag runs along an axis its layout
 * manager can scroll. onInterceptTouchEvent follows one active pointer and its last position
 * through down, pointer-down and pointer-up events. On a move made before dragging starts, it
 * compares that pointer's travel with touchSlop. setScrollingTouchSlop keeps touchSlop matched to
 * the slop constant it passes on to the superclass.
 */
package com.tormelin.moboshort.ui.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class NestedRecyclerView extends RecyclerViewGTX {

	/**
	 * The last known position of the active pointer, computed by adding 0.5 to the coordinate and
	 * truncating.
	 */
	public int lastX;
	public int lastY;

	public int touchSlop;

	/**
	 * This is -1 until the first down event. A move whose active pointer is not in the event is
	 * not intercepted.
	 */
	public int activePointerId = -1;

	public NestedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NestedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		ViewConfiguration vc = ViewConfiguration.get(getContext());
		touchSlop = vc.getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		final int action = e.getActionMasked();
		final int actionIndex = e.getActionIndex();

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				activePointerId = e.getPointerId(0);

				lastX = (int)(e.getX() + 0.5f);
				lastY = (int)(e.getY() + 0.5f);
				break;
			}
			// A newly pressed finger becomes the tracked pointer, so later moves are measured from
			// where it landed.
			case MotionEvent.ACTION_POINTER_DOWN: {
				activePointerId = e.getPointerId(actionIndex);

				lastX = (int)(e.getX(actionIndex) + 0.5f);
				lastY = (int)(e.getY(actionIndex) + 0.5f);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// When the tracked pointer lifts, another remaining pointer takes over from where
				// it is now.
				if (e.getPointerId(actionIndex) == activePointerId) {
					// Index 1 is used when the lifting pointer sits at index 0, and index 0
					// otherwise, so the replacement is always a pointer that stays down.
					final int newIndex = actionIndex == 0 ? 1 : 0;
					activePointerId = e.getPointerId(newIndex);

					lastX = (int)(e.getX(newIndex) + 0.5f);
					lastY = (int)(e.getY(newIndex) + 0.5f);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final int activePointerIndex = e.findPointerIndex(activePointerId);
				if (activePointerIndex < 0) {
					return false;
				}

				final int x = (int)(e.getX(activePointerIndex) + 0.5f);
				final int y = (int)(e.getY(activePointerIndex) + 0.5f);

				// Once dragging has started no slop test is made, and the move falls through to
				// the superclass call after the switch.
				if (getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
					final int dx = x - lastX;
					final int dy = y - lastY;

					final boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
					final boolean canScrollVertically = getLayoutManager().canScrollVertically();

					boolean canIntercept = false;

					// An axis qualifies only if travel on it exceeds touchSlop and is at least the
					// travel on the other axis. For example, with slop 8 on a horizontal list, dx
					// 12 and dy 5 qualifies, but dx 5 and dy 12 does not.
					if (canScrollHorizontally && Math.abs(dx) > touchSlop && Math.abs(dx) >= Math.abs(dy)) {
						canIntercept = true;
					}
					if (canScrollVertically && Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
						canIntercept = true;
					}

					// The superclass must also agree, and a move that fails the slop test returns
					// false without the superclass being asked.
					return canIntercept && super.onInterceptTouchEvent(e);
				}
			}
		}

		return super.onInterceptTouchEvent(e);
	}

	@Override
	public void setScrollingTouchSlop(int slopConstant) {
		ViewConfiguration vc = ViewConfiguration.get(getContext());

		switch (slopConstant) {
			case RecyclerView.TOUCH_SLOP_DEFAULT:
				touchSlop = vc.getScaledTouchSlop();
				break;
			case RecyclerView.TOUCH_SLOP_PAGING:
				touchSlop = vc.getScaledPagingTouchSlop();
				break;
			// Any other constant leaves touchSlop as it is, but is still passed on to the
			// superclass.
			default:
				break;
		}

		super.setScrollingTouchSlop(slopConstant);
	}
}
