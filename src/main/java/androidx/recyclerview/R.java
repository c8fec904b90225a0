package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int fastScrollEnabled = com.tormelin.moboshort.R.attr.fastScrollEnabled;
    public static final int fastScrollHorizontalThumbDrawable = com.tormelin.moboshort.R.attr.fastScrollHorizontalThumbDrawable;
    public static final int fastScrollHorizontalTrackDrawable = com.tormelin.moboshort.R.attr.fastScrollHorizontalTrackDrawable;
    public static final int fastScrollVerticalThumbDrawable = com.tormelin.moboshort.R.attr.fastScrollVerticalThumbDrawable;
    public static final int fastScrollVerticalTrackDrawable = com.tormelin.moboshort.R.attr.fastScrollVerticalTrackDrawable;
    public static final int layoutManager = com.tormelin.moboshort.R.attr.layoutManager;
    public static final int recyclerViewStyle = com.tormelin.moboshort.R.attr.recyclerViewStyle;
    public static final int reverseLayout = com.tormelin.moboshort.R.attr.reverseLayout;
    public static final int spanCount = com.tormelin.moboshort.R.attr.spanCount;
    public static final int stackFromEnd = com.tormelin.moboshort.R.attr.stackFromEnd;

    private attr() {}
  }

  public static final class dimen {

    public static final int fastscroll_default_thickness = 2131165393;
    public static final int fastscroll_margin = 2131165394;
    public static final int fastscroll_minimum_range = 2131165395;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165403;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165404;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165405;

    private dimen() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 2131296760;

    private id() {}
  }

  public static final class styleable {
    public static final int[] RecyclerView = com.tormelin.moboshort.R.styleable.RecyclerView;
    public static final int RecyclerView_android_clipToPadding = com.tormelin.moboshort.R.styleable.RecyclerView_android_clipToPadding;
    public static final int RecyclerView_android_descendantFocusability = com.tormelin.moboshort.R.styleable.RecyclerView_android_descendantFocusability;
    public static final int RecyclerView_android_orientation = com.tormelin.moboshort.R.styleable.RecyclerView_android_orientation;
    public static final int RecyclerView_fastScrollEnabled = com.tormelin.moboshort.R.styleable.RecyclerView_fastScrollEnabled;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = com.tormelin.moboshort.R.styleable.RecyclerView_fastScrollHorizontalThumbDrawable;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = com.tormelin.moboshort.R.styleable.RecyclerView_fastScrollHorizontalTrackDrawable;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = com.tormelin.moboshort.R.styleable.RecyclerView_fastScrollVerticalThumbDrawable;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = com.tormelin.moboshort.R.styleable.RecyclerView_fastScrollVerticalTrackDrawable;
    public static final int RecyclerView_layoutManager = com.tormelin.moboshort.R.styleable.RecyclerView_layoutManager;
    public static final int RecyclerView_reverseLayout = com.tormelin.moboshort.R.styleable.RecyclerView_reverseLayout;
    public static final int RecyclerView_spanCount = com.tormelin.moboshort.R.styleable.RecyclerView_spanCount;
    public static final int RecyclerView_stackFromEnd = com.tormelin.moboshort.R.styleable.RecyclerView_stackFromEnd;

    private styleable() {}
  }
}
