/*
 * Stand-in for MagicIndicator's title contract (not served), as the project's titles implement
 * it: selection changes, and the leave/enter fractions (0..1) while the pager scrolls between the
 * title's page and a neighbour.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
