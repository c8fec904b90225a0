/*
 * A RecyclerView that, when a ViewPager2 is among its ancestors, keeps that pager from taking
 * horizontal swipes meant for this list. The pager is looked up on the first dispatch, then each
 * event sets the pager's user input: off on down and on mostly horizontal moves, on for mostly
 * vertical moves, up and cancel. Every event then goes on to the normal dispatch, whether or not a
 * pager was found.
 */
package com.tormelin.moboshort.ui.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class HorizontalRecyclerViewInViewPager extends RecyclerView {

    /**
     * The touch-down position is the fixed origin that each move is measured against, and it is
     * reset to 0 on up or cancel.
     */
    public float initialX;
    public float initialY;
    /**
     * Once found, the pager is kept. If no ViewPager2 is found it stays null, so every dispatch
     * repeats the search.
     */
    public ViewPager2 viewPager;

    public HorizontalRecyclerViewInViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * The search starts with the parent's parent, never the direct parent, and climbs one level
     * per call until it finds a ViewPager2 or reaches a null parent.
     */
    public final void findViewPager(ViewParent parent) {
        if (parent == null) return;
        ViewParent grandParent = parent.getParent();
        if (grandParent instanceof ViewPager2) {
            viewPager = (ViewPager2) grandParent;
        } else {
            findViewPager(grandParent);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (viewPager == null) {
            findViewPager(getParent());
        }
        if (viewPager == null) return super.dispatchTouchEvent(ev);

        // Paging is turned off for every event before the switch. Only ACTION_UP, ACTION_CANCEL or
        // a mostly vertical move turns it back on.
        viewPager.setUserInputEnabled(false);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = ev.getX();
                initialY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Travel is measured from the down point, not from the last move. For example, dx
                // 30 and dy 10 keeps the pager off, while dx 5 and dy 20 turns it on. A tie counts
                // as horizontal.
                float dx = Math.abs(ev.getX() - initialX);
                float dy = Math.abs(ev.getY() - initialY);

                // Check if the movement is more horizontal than vertical
                if (dx >= dy) {
                    // Horizontal scrolling detected, disable ViewPager2 scrolling
                    viewPager.setUserInputEnabled(false);
                } else {
                    // Vertical scrolling detected, enable ViewPager2 scrolling
                    viewPager.setUserInputEnabled(true);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                initialX =0;
                initialY = 0;
                viewPager.setUserInputEnabled(true);
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

}
