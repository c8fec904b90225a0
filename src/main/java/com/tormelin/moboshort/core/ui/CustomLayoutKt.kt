/*
 * Returns the view's parent cast to ViewGroup, and throws if the parent is null or is not a
 * ViewGroup.
 */
package com.tormelin.moboshort.core.ui

import android.view.View
import android.view.ViewGroup

fun View.getParentViewGroup():ViewGroup {
    return parent as ViewGroup
}
