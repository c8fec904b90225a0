/*
 * Keyboard, WebView data-directory and stream helpers. `handleWebViewDir` gives each non-main
 * process its own WebView data-directory suffix. It then starts `releaseWebViewDataLock` on a
 * background IO coroutine, which checks the matching `webview_data.lock` file and recreates it if
 * the lock cannot be taken. All failures in this path are swallowed.
 */
package com.tormelin.moboshort.core.util

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.tormelin.component.architecture.KtCoroutineUtil
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.launch

object CommonUtil {

    @TargetApi(Build.VERSION_CODES.P)
    fun releaseWebViewDataLock(context: Context, dirSuffix: String) {

        try {
            // The suffix must match the one built in `handleWebViewDir`: empty for the main
            // process, otherwise "_" plus the process name.
            val lockPath = context.dataDir.getAbsolutePath() + "/app_webview" + dirSuffix + "/webview_data.lock"
            val f = File(lockPath)
            if (f.exists()) {
                var raf: RandomAccessFile? = null
                try {
                    raf = RandomAccessFile(f, "rw")
                    val channel = raf.getChannel()
                    // `tryLock` returns null when another process holds the lock. `lock.close()`
                    // then throws, and the catch branch runs.
                    val lock = channel.tryLock()
                    lock.close()
                    return  // 如果能创建lock，则说明它没有被加锁，f.exists()返回true是由于系统没有主动删除它
                } catch (e: Exception) {
                    // The lock file is deleted, and it is recreated only if the delete succeeded.
                    createFileIfMissing(f, if (f.exists()) f.delete() else false)
                } finally {
                    closeQuietly(raf)
                }
            }
        } catch (e: Exception) {
        }
    }

    //采用强制显示键盘
    fun showKeyboardForced(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.requestFocus()
        //强制显示键盘
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
    }

    //显示键盘
    fun showKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.requestFocus()
        // Flag 0 asks for the keyboard without forcing it, unlike `showKeyboardForced`.
        imm.showSoftInput(view, 0)
    }

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // 隐藏键盘
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun handleWebViewDir(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                var suffix = ""
                val processName: String? = AppUtil.getCurrentProcessName(context)
                // The main process keeps the default WebView directory and an empty suffix.
                // Another process, such as `pkg:push`, uses `app_webview_pkg:push`.
                if (context.packageName != processName) { //判断不等于默认进程名称
                    val processName1 = if (processName.isNullOrBlank()) context.packageName
                    else processName
                    suffix = processName1
                    // Android rejects this call once a WebView has been created in the process, so
                    // it must run before any WebView use.
                    WebView.setDataDirectorySuffix(suffix)
                    suffix = "_${suffix}"
                }
                KtCoroutineUtil.globalIOCoroutineScope.launch {
                    releaseWebViewDataLock(context, suffix)
                }
            } catch (e: Exception) {
            }
        }
    }

    fun createFileIfMissing(f: File, carryon: Boolean) {
        try {
            // A file is created only when `carryon` is true and the file is absent.
            if (carryon && !f.exists()) f.createNewFile()
        } catch (e: Exception) {
        }
    }

    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
