/*
 * Sets FLAG_SECURE on the window in onCreate unless AppPrefs.memoryFlag is true. It also records
 * whether this instance came from recreate() by carrying a boolean extra on the activity's intent.
 */
package com.tormelin.moboshort.core.base

import android.os.Bundle
import android.view.WindowManager
import com.tormelin.moboshort.core.biz.AppPrefs

open class BaseBizActivity : BaseLangActivity(){
    companion object {
        const val INTENT_KEY_IS_RECREATE: String = "isRecreate"
    }

    var isRecreate: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording unless the flag is set
        if (!AppPrefs.memoryFlag) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        if (intent != null) {
            isRecreate = intent.getBooleanExtra(INTENT_KEY_IS_RECREATE, false)
        }
    }

    override fun recreate() {
        // The extra is written before super.recreate() so that the rebuilt instance reads true
        // into isRecreate in onCreate.
        intent.putExtra(INTENT_KEY_IS_RECREATE, true)
        super.recreate()
    }
}
