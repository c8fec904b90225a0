/*
 * Shows a dialog that cannot be cancelled and that loads a local image from popupActivity.filePath
 * with Coil. Tapping the image runs its action string through NdActionBizUtil and closes the
 * dialog. The close button only closes it. The class fills BaseDialog's hooks for setup, the
 * layout resource and view binding.
 */
package com.tormelin.moboshort.ui.main

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import coil.Coil
import coil.request.ImageRequest

import com.tormelin.component.architecture.BaseDialog
import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.LocalPopupActivity
import com.tormelin.moboshort.util.NdActionBizUtil

import java.io.File

class PopupActivityDialog(private val activity: FragmentActivity, private var popupActivity: LocalPopupActivity) : BaseDialog(activity) {

    override fun beforeOnCreateView() {
        // Back presses and outside taps cannot dismiss the dialog. That leaves the image tap and
        // the close button as the ways out shown here.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun getContentViewResId(): Int {
        return R.layout.dialog_popup_activity
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        val adImageView: ImageView? = findViewById(R.id.adImageView)
        // Both lookups are nullable. If an id is missing from the layout, that part is skipped
        // without error.
        adImageView?.run {
            // A File is given as the Coil data, so the image is read from local storage.
            val url = File(popupActivity.filePath)
            val imageLoader = Coil.imageLoader(context)
            val coilImageRequest = ImageRequest.Builder(context)
                .data(url)
                .target(this)
                .build()
            imageLoader.enqueue(coilImageRequest)
            setOnClickListener {
                // The action runs with the host activity before the dialog is dismissed.
                NdActionBizUtil.handleNdAction(
                    activity,
                    popupActivity.ndActionStr
                )
                dismiss()
            }
        }
        val closeBtn: View? = findViewById(R.id.closeBtn)
        closeBtn?.run {
            setOnClickListener {
                dismiss()
            }
        }
    }
}
