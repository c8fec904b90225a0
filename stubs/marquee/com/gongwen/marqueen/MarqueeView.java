/*
 * Stand-in for the marquee library's MarqueeView (com.gongwen.marqueen, not served), written from
 * the project's callers: a ViewFlipper-like view (a ViewAnimator) that holds the item views of its
 * MarqueeFactory and, between startFlipping and stopFlipping, shows the next one every few
 * seconds, the new item sliding in from below. It flips by its own timer on the main looper while
 * it is attached to a window (ViewFlipper itself also waits for the window to be visible, which
 * Robolectric's windows may never report).
 */
package com.gongwen.marqueen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class MarqueeView<T extends View, E> extends ViewAnimator {
    private static final int FLIP_INTERVAL_MS = 3000;
    private static final int ANIMATION_MS = 500;
    private MarqueeFactory<T, E> factory;
    private boolean flipping;
    private final Runnable flip = new Runnable() {
        @Override
        public void run() {
            if (flipping && getChildCount() > 1) {
                showNext();
            }
            if (flipping && isAttachedToWindow()) {
                postDelayed(this, FLIP_INTERVAL_MS);
            }
        }
    };

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    private static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIMATION_MS);
        return animation;
    }

    public void startFlipping() {
        if (!flipping) {
            flipping = true;
            removeCallbacks(flip);
            postDelayed(flip, FLIP_INTERVAL_MS);
        }
    }

    public void stopFlipping() {
        flipping = false;
        removeCallbacks(flip);
    }

    public boolean isFlipping() {
        return flipping;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (flipping) {
            removeCallbacks(flip);
            postDelayed(flip, FLIP_INTERVAL_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(flip);
    }

    public void setMarqueeFactory(MarqueeFactory<T, E> factory) {
        this.factory = factory;
        if (factory != null) {
            factory.attachTo(this);
        }
        showFactoryViews();
    }

    /** Replaces the shown items with the factory's current views, starting from the first. */
    void showFactoryViews() {
        removeAllViews();
        if (factory == null) {
            return;
        }
        for (T view : factory.getMarqueeViews()) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view);
        }
    }
}
