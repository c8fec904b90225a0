/*
 * Stand-in for the marquee library's MarqueeFactory (com.gongwen.marqueen, not served), written
 * from the project's callers (MarqueeView<TextView, T>.setMarqueeFactory, factory.setData/getData;
 * the project's SeriesStoreSearchMarqueeFactory and UserCenterMarqueeFactory extend it): turns
 * each data item into one item view, and hands the views to the MarqueeView it is set on whenever
 * the data changes.
 */
package com.gongwen.marqueen;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class MarqueeFactory<T extends View, E> {
    protected final Context mContext;
    private List<E> data;
    private final List<T> views = new ArrayList<>();
    private MarqueeView<T, E> marqueeView;

    public MarqueeFactory(Context context) {
        mContext = context;
    }

    /** Builds the view that shows one item. */
    public abstract T generateMarqueeItemView(E data);

    public List<E> getData() {
        return data;
    }

    public List<T> getMarqueeViews() {
        return views;
    }

    public void setData(List<E> data) {
        this.data = data;
        views.clear();
        if (data != null) {
            for (E item : data) {
                views.add(generateMarqueeItemView(item));
            }
        }
        if (marqueeView != null) {
            marqueeView.showFactoryViews();
        }
    }

    void attachTo(MarqueeView<T, E> marqueeView) {
        if (this.marqueeView != null && this.marqueeView != marqueeView) {
            this.marqueeView.removeAllViews();
        }
        this.marqueeView = marqueeView;
    }
}
