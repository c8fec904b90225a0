package com.tormelin.moboshort.core.ui.toastcompat

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

/**
 * Shows a Toast so that the BadTokenException that Android 7.1 (API 25) throws when the toast's
 * window token has already expired is caught instead of crashing the app. On API 25 the toast's
 * view gets a context whose WindowManager swallows that exception; other versions show the toast
 * as it is.
 */
class ToastCompat private constructor(private val toast: Toast) {

    fun show() {
        toast.show()
    }

    companion object {
        fun makeToast(context: Context, toast: Toast): ToastCompat {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                @Suppress("DEPRECATION")
                toast.view?.let { setViewContext(it, SafeToastContext(context)) }
            }
            return ToastCompat(toast)
        }

        private fun setViewContext(view: View, context: Context) {
            try {
                val field = View::class.java.getDeclaredField("mContext")
                field.isAccessible = true
                field.set(view, context)
            } catch (e: Throwable) {
            }
        }
    }

    /** The toast looks its WindowManager up through its view's application context. */
    private class SafeToastContext(base: Context) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = SafeWindowContext(baseContext.applicationContext)
    }

    private class SafeWindowContext(base: Context) : ContextWrapper(base) {
        override fun getSystemService(name: String): Any? {
            val service = super.getSystemService(name)
            return if (name == Context.WINDOW_SERVICE && service is WindowManager) SafeWindowManager(service) else service
        }
    }

    private class SafeWindowManager(private val base: WindowManager) : WindowManager by base {
        override fun addView(view: View, params: ViewGroup.LayoutParams) {
            try {
                base.addView(view, params)
            } catch (e: WindowManager.BadTokenException) {
            }
        }
    }
}
