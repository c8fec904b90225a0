package com.tormelin.moboshort.core.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.ui.toastcompat.ToastCompat

/**
 * Short toasts on the application context. Callable from any thread: the toast is posted to the
 * main thread. A null or blank message shows nothing.
 */
object ToastUtil {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun showToast(message: CharSequence?) {
        if (message.isNullOrBlank()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(message)
        } else {
            mainHandler.post { show(message) }
        }
    }

    fun showToast(@StringRes resId: Int) {
        showToast(CDApplication.appContext.getString(resId))
    }

    private fun show(message: CharSequence) {
        val context = CDApplication.appContext
        ToastCompat.makeToast(context, Toast.makeText(context, message, Toast.LENGTH_SHORT)).show()
    }
}
