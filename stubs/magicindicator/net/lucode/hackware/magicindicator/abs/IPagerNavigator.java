/*
 * Stand-in for MagicIndicator's navigator contract (net.lucode.hackware.magicindicator.abs), which
 * no reachable registry serves: what MagicIndicator hands to the navigator it shows.
 */
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void onAttachToMagicIndicator();

    void onDetachFromMagicIndicator();
}
