/*
 * Builds a platform AccessibilityNodeInfo.TouchDelegateInfo from the given map in one static call,
 * passing the raw map to its constructor unchanged.
 */
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public final class TouchDelegateInfoFactoryB {
    public static AccessibilityNodeInfo.TouchDelegateInfo create(
            Map targetMap
    ) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }
}
