/*
 * Stand-in for NiftySlider (com.litao.slider), which no reachable registry serves. Written from
 * the project's callers: a horizontal slider whose value runs from 0 to 1. It draws an inactive
 * track, the active part up to the value and a round thumb (or a custom thumb drawable), follows
 * touch drags (mirrored in right-to-left layouts) and tells its OnSliderTouchListener when a drag
 * starts and stops; setValue(value, true) glides to the new value.
 */
package com.litao.slider;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Keeps a value in 0..1 that both drawing and touch use. onDraw maps it to the thumb's x with xOf,
 * and a touch maps its x back with valueAt, both measured between the paddings inset by
 * trackInnerHPadding on each side; a track with no length gives 0. A touch-down stops the parent
 * intercepting, starts tracking and jumps to the touched value, and moves follow it. An up sets
 * the last value before the listener hears the stop, while a cancel leaves the value where it was.
 * Each new setValue first cancels any running glide, so only the latest target is animated.
 */
public class NiftySlider extends View {

    public interface OnSliderTouchListener {
        void onStartTracking(NiftySlider slider);

        void onStopTracking(NiftySlider slider);
    }

    private static final long ANIMATION_MS = 200;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ColorStateList trackTintList = ColorStateList.valueOf(Color.WHITE);
    private ColorStateList trackInactiveTintList = ColorStateList.valueOf(0x4DFFFFFF);
    private int trackInnerHPadding;
    private int trackInnerVPadding;
    private int trackHeight;
    private int thumbRadius;
    private int trackCornersRadius = -1;
    private float thumbElevation;
    private Drawable thumbDrawable;
    private float value;
    private boolean rtl;
    private boolean tracking;
    private ValueAnimator animator;
    private OnSliderTouchListener touchListener;

    public NiftySlider(Context context) {
        this(context, null);
    }

    public NiftySlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NiftySlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        trackHeight = Math.round(4 * density);
        thumbRadius = Math.round(8 * density);
        trackInnerHPadding = thumbRadius;
        thumbPaint.setColor(Color.WHITE);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        setValue(value, false);
    }

    /** Values outside 0..1 (and NaN) are clamped; animated glides from the shown value. */
    public void setValue(float value, boolean animated) {
        float target = Float.isNaN(value) ? 0f : Math.max(0f, Math.min(1f, value));
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animated || target == this.value) {
            this.value = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(this.value, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> {
            this.value = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public ColorStateList getTrackTintList() {
        return trackTintList;
    }

    public void setTrackTintList(ColorStateList trackTintList) {
        this.trackTintList = trackTintList;
        invalidate();
    }

    public ColorStateList getTrackInactiveTintList() {
        return trackInactiveTintList;
    }

    public void setTrackInactiveTintList(ColorStateList trackInactiveTintList) {
        this.trackInactiveTintList = trackInactiveTintList;
        invalidate();
    }

    public int getTrackInnerHPadding() {
        return trackInnerHPadding;
    }

    public void setTrackInnerHPadding(int padding) {
        trackInnerHPadding = padding;
        requestLayout();
        invalidate();
    }

    public int getTrackInnerVPadding() {
        return trackInnerVPadding;
    }

    public void setTrackInnerVPadding(int padding) {
        trackInnerVPadding = padding;
        requestLayout();
        invalidate();
    }

    public int getTrackHeight() {
        return trackHeight;
    }

    public void setTrackHeight(int trackHeight) {
        this.trackHeight = trackHeight;
        requestLayout();
        invalidate();
    }

    public int getThumbRadius() {
        return thumbRadius;
    }

    public void setThumbRadius(int thumbRadius) {
        this.thumbRadius = thumbRadius;
        requestLayout();
        invalidate();
    }

    /** A negative radius (the default) rounds the track ends fully. */
    public int getTrackCornersRadius() {
        return trackCornersRadius;
    }

    public void setTrackCornersRadius(int radius) {
        trackCornersRadius = radius;
        invalidate();
    }

    public float getThumbElevation() {
        return thumbElevation;
    }

    public void setThumbElevation(float elevation) {
        thumbElevation = elevation;
        if (elevation > 0) {
            thumbPaint.setShadowLayer(elevation, 0f, elevation / 2f, 0x40000000);
        } else {
            thumbPaint.clearShadowLayer();
        }
        invalidate();
    }

    public void setThumbCustomDrawable(int drawableResId) {
        thumbDrawable = getContext().getDrawable(drawableResId);
        requestLayout();
        invalidate();
    }

    public void setOnSliderTouchListener(OnSliderTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        invalidate();
    }

    private int thumbHeight() {
        return thumbDrawable != null ? thumbDrawable.getIntrinsicHeight() : thumbRadius * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int content = Math.max(trackHeight, thumbHeight()) + trackInnerVPadding * 2;
        int height = resolveSize(content + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    private float trackStart() {
        return getPaddingLeft() + trackInnerHPadding;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - trackInnerHPadding;
    }

    /** The x of a value, from the start side (the right in right-to-left layouts). */
    private float xOf(float v) {
        float start = trackStart();
        float end = trackEnd();
        return rtl ? end - (end - start) * v : start + (end - start) * v;
    }

    private float valueAt(float x) {
        float start = trackStart();
        float length = trackEnd() - start;
        if (length <= 0) {
            return 0f;
        }
        float v = (x - start) / length;
        return Math.max(0f, Math.min(1f, rtl ? 1f - v : v));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float top = centerY - trackHeight / 2f;
        float bottom = centerY + trackHeight / 2f;
        float corner = trackCornersRadius < 0 ? trackHeight / 2f : trackCornersRadius;
        int[] state = getDrawableState();
        trackPaint.setColor(trackInactiveTintList.getColorForState(state, trackInactiveTintList.getDefaultColor()));
        rect.set(trackStart(), top, trackEnd(), bottom);
        canvas.drawRoundRect(rect, corner, corner, trackPaint);
        float thumbX = xOf(value);
        trackPaint.setColor(trackTintList.getColorForState(state, trackTintList.getDefaultColor()));
        rect.set(Math.min(xOf(0f), thumbX), top, Math.max(xOf(0f), thumbX), bottom);
        canvas.drawRoundRect(rect, corner, corner, trackPaint);
        if (thumbDrawable != null) {
            int w = thumbDrawable.getIntrinsicWidth();
            int h = thumbDrawable.getIntrinsicHeight();
            thumbDrawable.setBounds((int) (thumbX - w / 2f), (int) (centerY - h / 2f),
                    (int) (thumbX + w / 2f), (int) (centerY + h / 2f));
            thumbDrawable.draw(canvas);
        } else if (thumbRadius > 0) {
            canvas.drawCircle(thumbX, centerY, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                tracking = true;
                if (touchListener != null) {
                    touchListener.onStartTracking(this);
                }
                setValue(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    setValue(valueAt(event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setValue(valueAt(event.getX()));
                    }
                    tracking = false;
                    if (touchListener != null) {
                        touchListener.onStopTracking(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
