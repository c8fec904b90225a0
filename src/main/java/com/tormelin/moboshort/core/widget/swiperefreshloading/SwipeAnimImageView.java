/*
 * Image view that forwards its own view animation start and end callbacks to one optional
 * listener, passing the animation currently set on the view. The listener lives in a single public
 * field, so setting it again replaces the earlier one.
 */
package com.tormelin.moboshort.core.widget.swiperefreshloading;

import android.content.Context;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;

class SwipeAnimImageView extends AppCompatImageView {

    public Animation.AnimationListener mAnimationListener;

    public SwipeAnimImageView(Context context) {
        super(context);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        mAnimationListener = listener;
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (mAnimationListener != null) {
            mAnimationListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (mAnimationListener != null) {
            mAnimationListener.onAnimationStart(getAnimation());
        }
    }
}
