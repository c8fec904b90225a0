/*
 * Checks when RecyclerViewExposureHelper reports rows as exposed. Fifty rows of 100 px fill a 450
 * px list, so five rows are in view at the start. After each layout or scroll, the main looper is
 * idled so the helper's report arrives, and the listener copies each list it receives. Scrolling
 * down reports only the rows that came in, and scrolling back reports again the rows that had
 * left.
 */
package com.tormelin.moboshort.util

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecyclerViewExposureHelperTest {

    private class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Fifty rows, so the list can scroll well past its first screen.
         */
        override fun getItemCount() = 50
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(parent.context).apply {
                // Each row is 100 px high, which gives the row numbers below.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    @Test
    fun reportsEachItemWhenItComesIntoViewAndAgainAfterLeaving() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val activity: Activity = controller.get()
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = Rows()
        }
        activity.setContentView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 450))
        val reports = ArrayList<List<Int>>()
        // The last argument is the activity as lifecycle owner.
        RecyclerViewExposureHelper(list, 1, object : RecyclerViewExposureHelper.OnExposureListener {
            override fun onExposure(exposurePositionList: ArrayList<Int>) {
                reports += exposurePositionList.toList()
            }
        }, controller.get())
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY))
        // Laying out at 480 × 450 places rows 0–4; row 4 is half shown and still counts.
        list.layout(0, 0, 480, 450)
        shadowOf(Looper.getMainLooper()).idle()
        // One report so far, with all five rows in order.
        assertEquals(listOf(listOf(0, 1, 2, 3, 4)), reports)

        // The window is now 300–750 px, rows 3–7; rows 3 and 4 stayed in view, so only 5, 6 and 7
        // are reported.
        list.scrollBy(0, 300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(5, 6, 7), reports.last())

        // Back to 0–450: rows 0, 1 and 2 had left and are reported again, while 3 and 4 never
        // left.
        list.scrollBy(0, -300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1, 2), reports.last())
        // Three reports in all: the first layout and one per scroll.
        assertEquals(3, reports.size)
    }
}
