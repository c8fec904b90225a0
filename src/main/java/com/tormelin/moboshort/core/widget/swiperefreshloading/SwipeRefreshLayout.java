/*
 * Measures the content to fill the area inside the padding and lays the spinner circle out centred
 * horizontally at circleTop, which every move updates so that a later layout pass keeps the
 * spinner where it was dragged. Touch handling works only while the layout is enabled, not
 * refreshing and the content is at its top. Past the touch slop, the finger's travel at half rate
 * sets both the circle's position and how much of the arc is drawn. Releasing past the threshold
 * enters the refreshing state and calls the listener. Hiding scales the circle down and then
 * resets it to its hidden position.
 */
package com.tormelin.moboshort.core.widget.swiperefreshloading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * Pull-to-refresh container with the API of AndroidX's SwipeRefreshLayout. Pulling its content
 * down while the content is scrolled to its top drags a spinner in from the top edge; letting go
 * after pulling it past {@link #totalDragDistance} starts a refresh and calls the
 * {@link OnRefreshListener}. {@link #setRefreshing(boolean)} from code shows or hides the spinner
 * without calling the listener.
 */
public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int CIRCLE_DIAMETER_DP = 40;
    private static final int DRAG_DISTANCE_DP = 64;
    private static final int REST_OFFSET_DP = 16;
    private static final float DRAG_RATE = .5f;

    private final SwipeAnimImageView circleView;
    private final CircularProgressDrawable progress;
    private final int circleDiameter;
    /**
     * Release threshold in pixels for the halved drag distance; at density 2 it is 128 px, so the
     * finger must travel more than 256 px past the slop point.
     */
    private final int totalDragDistance;
    private final int restOffset;
    private final int touchSlop;

    private View target;
    private OnRefreshListener listener;
    private boolean refreshing;

    private boolean beingDragged;
    private float initialDownY;
    /**
     * Finger y at which the pull counts as started; overscroll is measured from here.
     */
    private float initialMotionY;
    /** Top of the spinner; -circleDiameter hides it above the top edge. */
    private int circleTop;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Dp sizes are truncated to pixels; at density 2.5 this gives a 100 px circle, a 160 px
        // threshold and a 40 px rest offset.
        circleDiameter = (int) (CIRCLE_DIAMETER_DP * density);
        totalDragDistance = (int) (DRAG_DISTANCE_DP * density);
        restOffset = (int) (REST_OFFSET_DP * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        circleTop = -circleDiameter;

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.WHITE);
        progress = new CircularProgressDrawable(context);
        progress.setStyle(CircularProgressDrawable.DEFAULT);
        progress.setColorSchemeColors(Color.parseColor("#ef3555"));
        circleView = new SwipeAnimImageView(context);
        circleView.setBackground(circle);
        circleView.setImageDrawable(progress);
        // Stays GONE until a pull or setRefreshing(true) shows it.
        circleView.setVisibility(View.GONE);
        addView(circleView);
        // The spinner is drawn over the content, which is added after it from the layout.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // A repeated value is ignored, so the spinner is not moved or restarted twice.
        if (refreshing == this.refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            circleView.clearAnimation();
            circleView.setVisibility(View.VISIBLE);
            moveCircleTo(restOffset);
            // 0.8 is the arc length a full pull reaches, so a refresh started from code looks like
            // one started by a pull.
            progress.setStartEndTrim(0f, .8f);
            progress.start();
        } else {
            progress.stop();
            hideCircle();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The last drawing slot goes to the circle and later children shift back by one. With two
        // children and the circle at index 0, slot 0 draws child 1 and slot 1 draws the circle, so
        // the circle stays on top.
        int circleIndex = indexOfChild(circleView);
        if (i == childCount - 1) {
            return circleIndex;
        }
        return i >= circleIndex ? i + 1 : i;
    }

    private View getTarget() {
        // The first child that is not the circle is cached once found, so children added later are
        // never treated as content.
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != circleView) {
                    target = child;
                    break;
                }
            }
        }
        return target;
    }

    private boolean canChildScrollUp() {
        View content = getTarget();
        // Direction -1 asks whether the content can still scroll toward its top; without content
        // no pull is blocked.
        return content != null && content.canScrollVertically(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View content = getTarget();
        if (content != null) {
            content.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        circleView.measure(
                MeasureSpec.makeMeasureSpec(circleDiameter, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(circleDiameter, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getTarget();
        if (content != null) {
            content.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + content.getMeasuredWidth(), getPaddingTop() + content.getMeasuredHeight());
        }
        // circleTop, not a fixed value, is used so a relayout during a drag or refresh keeps the
        // spinner in place.
        int left = (getMeasuredWidth() - circleDiameter) / 2;
        circleView.layout(left, circleTop, left + circleDiameter, circleTop + circleDiameter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing or while the content can scroll up, the gesture goes to the child
        // untouched.
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beingDragged = false;
                initialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragging(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        // Returning true once the slop is passed takes the rest of the gesture away from the
        // child.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beingDragged = false;
                initialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragging(ev.getY());
                if (beingDragged) {
                    // Halved distance below the slop point; a finger 200 px below initialMotionY
                    // gives 100 px of overscroll.
                    float overscroll = (ev.getY() - initialMotionY) * DRAG_RATE;
                    // Moving back above the start point gives up the event instead of moving the
                    // spinner upward.
                    if (overscroll <= 0) {
                        return false;
                    }
                    moveSpinner(overscroll);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (beingDragged) {
                    beingDragged = false;
                    // The same halved distance decides in finishSpinner whether the release starts
                    // a refresh.
                    finishSpinner((ev.getY() - initialMotionY) * DRAG_RATE);
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    hideCircle();
                }
                return false;
        }
        // Returning true keeps the move and up events of this gesture coming here.
        return true;
    }

    /** A pull starts once the finger has moved down by more than the touch slop. */
    private void startDragging(float y) {
        if (!beingDragged && y - initialDownY > touchSlop) {
            // Starting from the slop point rather than the down point keeps the spinner from
            // jumping by the slop when the drag begins.
            initialMotionY = initialDownY + touchSlop;
            beingDragged = true;
        }
    }

    private void moveSpinner(float overscroll) {
        circleView.clearAnimation();
        circleView.setVisibility(View.VISIBLE);
        // The arc grows with the pull up to the threshold; 64 px of overscroll against a 128 px
        // threshold gives 0.5, so an arc of 0.4 and half a rotation step.
        float dragPercent = Math.min(1f, overscroll / totalDragDistance);
        progress.setStartEndTrim(0f, .8f * dragPercent);
        progress.setProgressRotation(dragPercent);
        // Travel is capped at threshold plus rest offset. With an 80 px circle, a 128 px threshold
        // and a 32 px offset, the top stops at 80 px, and a refresh then moves it to its rest top
        // of 32 px.
        int travel = (int) Math.min(overscroll, totalDragDistance + restOffset);
        moveCircleTo(-circleDiameter + travel);
    }

    private void finishSpinner(float overscroll) {
        // The threshold must be strictly exceeded; refreshing is set before the listener runs, so
        // the listener already sees isRefreshing() true.
        if (overscroll > totalDragDistance) {
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        } else {
            hideCircle();
        }
    }

    private void moveCircleTo(int top) {
        // The offset moves the view at once without a layout pass; circleTop records the top for
        // the next onLayout.
        circleView.offsetTopAndBottom(top - circleView.getTop());
        circleTop = top;
    }

    /** The spinner shrinks away, then goes back above the top edge. */
    private void hideCircle() {
        // A circle that is not shown needs no shrink animation, so it is reset at once.
        if (circleView.getVisibility() != View.VISIBLE) {
            reset();
            return;
        }
        ScaleAnimation scaleDown = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleDown.setDuration(150);
        circleView.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Any running animation is cleared first so only the shrink runs when the listener fires.
        circleView.clearAnimation();
        circleView.startAnimation(scaleDown);
    }

    private void reset() {
        circleView.setAnimationListener(null);
        circleView.clearAnimation();
        circleView.setVisibility(View.GONE);
        // While refreshing, the top is left where it is, so the rest position set by
        // setRefreshing(true) is kept.
        if (!refreshing) {
            moveCircleTo(-circleDiameter);
        }
    }
}
