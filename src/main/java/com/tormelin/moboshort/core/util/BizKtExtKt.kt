/*
 * Extension helpers for Android views, activities, unit conversion, click throttling,
 * lifecycle-bound collection and file renaming. Visibility setters write `visibility` only when it
 * differs from the target. `getVisibleAreaPercent` compares a view's on-screen rectangle with the
 * largest overlap from a list of visible views to estimate how much of it is actually seen. The dp
 * helpers read system display metrics, while the sp helper reads the resources of
 * `CDApplication.appContext`.
 */
package com.tormelin.moboshort.core.util

import android.app.Activity
import android.content.res.Resources
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.tormelin.moboshort.core.CDApplication
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

fun View.isVisible(): Boolean {
    return this.visibility == View.VISIBLE
}

fun View.isInvisible(): Boolean {
    return this.visibility == View.INVISIBLE
}

fun Activity.isActivityAlive(): Boolean {
    // This also returns false while the activity is being recreated for a configuration change,
    // not only when it is finishing or destroyed.
    return !this.isDestroyed && !this.isFinishing && !this.isChangingConfigurations
}

fun View.makeVisible() {
    if (visibility != View.VISIBLE) visibility = View.VISIBLE
}

fun View.setInvisible() {
    if (visibility != View.INVISIBLE) visibility = View.INVISIBLE
}

fun View.setGone() {
    if (visibility != View.GONE) visibility = View.GONE
}

//	指定view最多可能遮挡他的其他view列表 目的是记录 用户实际看到的 居该view多少
fun View?.getVisibleAreaPercent(maybeCoveredViewList: List<View>? = null): Int {
    if (this == null) return 0
    var result: Int
    val visibleRect = Rect()
    var atomicViewArea = 0 //  其他view与该view的最大交集面积
    val atomicView = this

    if (atomicView.visibility != View.VISIBLE
        || !atomicView.isShown
        || !atomicView.getGlobalVisibleRect(visibleRect)
    ) {
        result = 0
    } else {
        if (maybeCoveredViewList.isNullOrEmpty()) {
            atomicViewArea = 0
        } else {
            // Only views whose own visibility is VISIBLE can cover this view, and only the single
            // largest overlap is kept.
            val visibleCompetitorList = maybeCoveredViewList.filter {
                it.visibility == View.VISIBLE
            }
            for (v in visibleCompetitorList) {
                val rect = Rect()
                v.getGlobalVisibleRect(rect)
                if (Rect.intersects(visibleRect, rect)) {
                    // These four steps clip the competitor's rectangle to this view's visible
                    // rectangle, so `area` is the overlap alone.
                    if (rect.left < visibleRect.left) {
                        rect.left = visibleRect.left
                    }
                    if (rect.top < visibleRect.top) {
                        rect.top = visibleRect.top
                    }
                    if (rect.right > visibleRect.right) {
                        rect.right = visibleRect.right
                    }
                    if (rect.bottom > visibleRect.bottom) {
                        rect.bottom = visibleRect.bottom
                    }

                    val h = rect.bottom - rect.top
                    val w = rect.right - rect.left
                    val area = w * h
                    if (atomicViewArea < area) {
                        atomicViewArea = area
                    }
                }
            }
        }

        val totalHeight = atomicView.height
        val totalWidth = atomicView.width
        val totalArea = totalWidth * totalHeight

        // A view that has not been measured has zero width or height. Returning here avoids
        // dividing by zero.
        if (totalArea == 0) {
            return 0
        }

        //	该view的可见rect面积
        val atomicViewH = visibleRect.bottom - visibleRect.top
        val atomicViewW = visibleRect.right - visibleRect.left
        val atomicTotalViewArea = atomicViewH * atomicViewW

        //	减去其他view的最大交集面积 即为 自己的未被遮挡 rect面积
        val atomicOwnRightArea = atomicTotalViewArea - atomicViewArea

        // This divides by the full width times height, so clipping by the screen or a parent also
        // lowers the result. For example, a 100x200 view (20000) with a 100x100 visible rectangle
        // (10000) and a largest overlap of 100x20 (2000) gives 8000 / 20000 = 0.4, which becomes
        // 40.
        val visibleReal = atomicOwnRightArea * 1f / totalArea

        result = (visibleReal * 100).toInt()
    }
    return result
}


fun Int.dpToPxStrict(): Float {
    // The result scales with screen width and ignores density. With widthPixels 1080, 10 gives 10
    // * 3 = 30.
    return this * (Resources.getSystem().displayMetrics.widthPixels / 360.0f)
}

fun Int.dpToPxStrictInt(): Int {
    return this.dpToPxStrict().toInt()
}

fun Int.dpToPxInt(): Int {
    // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 3 dp is 4.5 px,
    // and 4.5 + 0.5 becomes 5.
    return (this.dpToPx() + 0.5f).toInt()
}

fun Float.dpToPxInt(): Int {
    return (this.dpToPx() + 0.5f).toInt()
}

fun Int.dpToPx(): Float {
    return this.toFloat().dpToPx()
}

fun Float.dpToPx(): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this,
        Resources.getSystem().displayMetrics
    )
}

fun Int.spToPx(): Float {
    return this.toFloat().spToPx()
}

fun Float.spToPx(): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this,
        CDApplication.appContext.resources.displayMetrics
    )
}

/**
 * Each click is routed through `ThrottleClickListener`, built with the given interval and unit,
 * and this replaces any earlier click listener.
 */
fun View.setThrottleClickListener(
    block: (View) -> Unit, interval: Long = 2000L,
    unit: TimeUnit = TimeUnit.MILLISECONDS
) {
    this.setOnClickListener(ThrottleClickListener(block, interval, unit))
}

/**
 * The coroutine is tied to `lifecycleScope`. `block` is not suspending, so it runs once each time
 * the activity reaches STARTED and then returns.
 */
fun AppCompatActivity.observeFlow(block: () -> Unit) {
    lifecycleScope.launch {
        lifecycle.repeatOnLifecycle(state = Lifecycle.State.STARTED) {
            block()
        }
    }
}

fun File.renameFileTo(newFile: File): Boolean {
    // An existing target is never overwritten. The method returns false and leaves the source file
    // as it is.
    if (newFile.exists()) {
        return false
    }
    return this.renameTo(newFile)
}

fun File.renameFileInParent(newName: String): Boolean {
    // The new file is placed in the same parent directory, so only the name changes.
    val newFile = File(parent + File.separator + newName)
    return renameFileTo(newFile)
}
