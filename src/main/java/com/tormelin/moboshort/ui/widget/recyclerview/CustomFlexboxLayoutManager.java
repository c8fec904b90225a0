/*
 * A flexbox layout manager that can cap how many flex lines it keeps: getFlexLinesInternal trims
 * the line list from the superclass down to the first maxVisibleLines entries.
 */
package com.tormelin.moboshort.ui.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.flexbox.FlexLine;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.List;

public class CustomFlexboxLayoutManager extends FlexboxLayoutManager {

    /**
     * Zero or a negative value means no cap, and only a positive value trims lines.
     */
    public int maxVisibleLines = 0;

    public CustomFlexboxLayoutManager(Context context) {
        super(context);
    }

    public void setMaxVisibleLines(int maxVisibleLines) {
        this.maxVisibleLines = maxVisibleLines;
    }

    public int getMaxVisibleLines() {
        return maxVisibleLines;
    }

    @Override
    public List<FlexLine> getFlexLinesInternal() {
        List<FlexLine> flexLinesInternal = super.getFlexLinesInternal();
        int size = flexLinesInternal.size();
        int max = maxVisibleLines;
        if (max > 0 && size > max) {
            // Clearing the subList view removes those entries from the returned list itself. For
            // example, a cap of 2 with 5 lines removes indices 2 to 4.
            flexLinesInternal.subList(max, size).clear();
        }
        return flexLinesInternal;
    }

    public CustomFlexboxLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
