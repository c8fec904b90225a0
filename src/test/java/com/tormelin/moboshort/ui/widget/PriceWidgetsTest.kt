/*
 * Drives three widgets on the main looper's virtual clock. RollingTextView keeps the old text
 * until it is animated, then ends on the new one and calls its end callback once.
 * SimpleCountdownView shows hh:mm:ss, calls its listener when it reaches zero and stays silent
 * once cancelled. RoundCornerImageView is checked to scale a wider cover to its size after an
 * earlier cover that fitted exactly.
 */
package com.tormelin.moboshort.ui.widget

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PriceWidgetsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun rollingPriceEndsOnTheNewTextAndReportsTheEnd() {
        val view = RollingTextView(context)
        var ends = 0
        view.setRollingText("US$19.99", "US$4.99")
        view.setScrollEndCallBack { ends++ }
        // Setting the texts alone changes nothing visible until animation is switched on.
        assertEquals("US$19.99", view.text.toString())

        view.setAnimated(true)
        // Two seconds of looper time lets the roll run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("US$4.99", view.text.toString())
        assertEquals(1, ends)
    }

    @Test
    fun countdownTicksDownAndReportsZeroOnlyWhenNotCancelled() {
        val view = SimpleCountdownView(context)
        var finished = 0
        view.setOnCountdownListener(object : SimpleCountdownView.OnCountdownListener {
            override fun onCountdownFinished() {
                finished++
            }
        })
        // 3725 s is 1 h 2 min 5 s, hence "01:02:05"; two seconds later 3723 s reads "01:02:03".
        view.startCountdown(3725)
        assertEquals("01:02:05", view.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("01:02:03", view.text.toString())

        // Starting again replaces the running countdown; 2 s runs out within the 3 s idled, and
        // the listener fires once.
        view.startCountdown(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("00:00:00", view.text.toString())
        assertEquals(1, finished)

        view.startCountdown(2)
        // Cancelling leaves the text at its start value and never reaches the listener, so
        // finished stays 1.
        view.cancelCountdown()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("00:00:02", view.text.toString())
        assertEquals(1, finished)
    }

    @Test
    fun aCoverIsScaledToTheViewAfterOneThatFittedIt() {
        // Laid out 100 × 100 so the shader has a view size to fit the cover to.
        val view = RoundCornerImageView(context, null).apply { layout(0, 0, 100, 100) }
        val cover = { width: Int -> BitmapDrawable(context.resources, Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888)) }
        // A 100 × 100 cover fits the view exactly and needs no scaling.
        view.createBitmapShader(cover(100))

        val matrix = Matrix()
        // A 200 × 100 cover must get a non-identity local matrix: the height fits at scale 1, and
        // the extra 100 px of width is split to shift it by -50.
        assertTrue(view.createBitmapShader(cover(200)).getLocalMatrix(matrix))
        val values = FloatArray(9).also { matrix.getValues(it) }
        assertEquals(1f, values[Matrix.MSCALE_X], 0.001f)
        assertEquals(-50f, values[Matrix.MTRANS_X], 0.001f)
    }
}
