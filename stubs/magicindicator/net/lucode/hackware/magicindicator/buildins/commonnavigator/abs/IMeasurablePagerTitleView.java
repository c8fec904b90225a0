/*
 * Stand-in for MagicIndicator's measurable title (not served): a title that reports where its
 * content (the text) lies, in its parent's coordinates, so an indicator can wrap the content.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IMeasurablePagerTitleView extends IPagerTitleView {
    int getContentLeft();

    int getContentTop();

    int getContentRight();

    int getContentBottom();
}
