/*
 * Draws an activity's decor view into an ARGB_8888 bitmap of its own size and saves that bitmap as
 * a PNG.
 */
package com.tormelin.moboshort

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/** Draws an activity's window into a PNG (real Skia under Robolectric's native graphics mode). */
object Screens {
    fun bitmap(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        // createBitmap throws on a zero width or height, so the activity must already be laid out.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        return bmp
    }

    fun save(activity: Activity, name: String): File {
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        val file = File(dir, "$name.png")
        file.outputStream().use { bitmap(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
