/*
 * Stand-in part of MagicIndicator (not served): where one title sits in the navigator, its whole
 * bounds and the bounds of its content (the text), in the title strip's coordinates. The
 * navigator measures these after layout and hands them to the indicator.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

public class PositionData {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int contentLeft;
    public int contentTop;
    public int contentRight;
    public int contentBottom;

    public int width() {
        return right - left;
    }

    public int horizontalCenter() {
        return left + width() / 2;
    }
}
