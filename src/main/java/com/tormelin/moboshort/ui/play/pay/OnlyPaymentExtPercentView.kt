/*
 * Shows an optional percent label with its companion indicator view and up to two remote images,
 * and hides each part when its input is empty. The constructor inflates the layout into this view
 * and caches the child views once. bindPercentAndImages can be called again on the same instance,
 * because each call sets the visibility of every part. Images load asynchronously: Coil's shared
 * loader draws each one into its ImageView after the call returns.
 */
package com.tormelin.moboshort.ui.play.pay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target

import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone

class OnlyPaymentExtPercentView  @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private var percentText: TextView
    private var imageFirst: ImageView
    private var imageSecond: ImageView
    private var percentUpView: View

    init {
        // Passing this as root attaches the layout's children directly to this LinearLayout, which
        // is why the findViewById calls below resolve on this view.
        LayoutInflater.from(context).inflate(R.layout.only_payment_ext_percent_view, this)
        percentText = findViewById(R.id.percentView)
        imageFirst = findViewById(R.id.imageFirst)
        imageSecond = findViewById(R.id.imageSecond)
        percentUpView = findViewById(R.id.percentUpView)
    }

    fun bindPercentAndImages(percent: String, imageList: ArrayList<String>?) {
        // A blank or whitespace-only percent hides the label and percentUpView together, so the
        // two always share the same visibility.
        if (percent.isNotBlank()) {
            percentText.makeVisible()
            percentUpView.makeVisible()
            percentText.text = percent
        } else {
            percentText.setGone()
            percentUpView.setGone()
        }

        // getOrNull turns a null list, an empty list or a one-element list into null slots, which
        // are then hidden; entries after the second are ignored. For example, ["a"] shows
        // imageFirst and hides imageSecond.
        val firstImage = imageList?.getOrNull(0)
        val secondImage = imageList?.getOrNull(1)
        if (firstImage?.isNotEmpty() == true) {
            val view = imageFirst
            view.makeVisible()
            SingletonImageLoader.get(view.context).enqueue(
                ImageRequest.Builder(view.context).data(firstImage).target(view).build()
            )
        } else {
            imageFirst.setGone()
        }
        if (secondImage?.isNotEmpty() == true) {
            val view = imageSecond
            view.makeVisible()
            SingletonImageLoader.get(view.context).enqueue(
                ImageRequest.Builder(view.context).data(secondImage).target(view).build()
            )
        } else {
            imageSecond.setGone()
        }
    }
}
