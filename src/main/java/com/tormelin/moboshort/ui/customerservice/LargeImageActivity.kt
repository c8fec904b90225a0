/*
 * Shows one image from a URL passed in the launching intent, loaded into the activity's single
 * image view.
 */
package com.tormelin.moboshort.ui.customerservice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.setLightSystemBar

class LargeImageActivity: BaseBizActivity() {

    companion object{
        /**
         * Does nothing for a null context or a blank URL, so callers need no checks of their own.
         */
        fun start(context: Context?, imageUrl:String){
            context ?: return
            if (imageUrl.isBlank()) return
            val intent = Intent(context, LargeImageActivity::class.java).apply {
                putExtra("imageUrl", imageUrl)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reads the same "imageUrl" key that start writes; a missing or blank value calls
        // finish().
        val imageUrl = intent.getStringExtra("imageUrl")
        if (imageUrl.isNullOrBlank()) {
            finish()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_large_image)
        systemBar.setLightSystemBar()
        findViewById<ImageView>(R.id.imageView).loadImage(imageUrl)
    }
}
