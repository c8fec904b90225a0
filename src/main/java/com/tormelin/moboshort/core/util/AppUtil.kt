/*
 * Gathers stateless Android helpers: wrapping a context with a locale or a fixed font scale,
 * opening URLs in a custom tab or an external browser, finding the current process name and
 * whether it is the main one, reading total memory and package version data, and deferring work
 * until the main thread is idle. Many helpers catch exceptions and return a fallback (false, 0, an
 * empty string or the default locale) instead of throwing. getCurrentProcessName chains three
 * lookups, and an empty string from one of them means that lookup failed. Nothing is cached, so
 * each call queries the system again.
 */
package com.tormelin.moboshort.core.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.os.MessageQueue
import android.os.Process
import androidx.browser.customtabs.CustomTabsIntent
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.lang.reflect.Field
import java.util.Locale

object AppUtil {

    /**
     * Equals 1,073,741,824 bytes; the Long literals keep 4 * ONE_GIGABYTE (4,294,967,296) in
     * isLowMemoryDevice from overflowing Int.
     */
    const val ONE_GIGABYTE = 1024L * 1024L * 1024L
    /**
     * 请求Gc
     */
    fun requestGc() {
        // Both calls are only requests to the runtime, and any Throwable is swallowed so callers
        // never see a failure.
        try {
            Runtime.getRuntime().gc()
            Runtime.getRuntime().runFinalization()
        }catch (_:Throwable){
        }
    }

    @SuppressLint("UseRequiresApi")
    fun wrapContextWithLocale(context: Context, locale: Locale): Context {
        return try {
            // Locale.setDefault changes the process-wide default, and updateConfiguration below
            // also rewrites the passed context's own resources, so the change reaches more than
            // the returned context.
            Locale.setDefault(locale)
            val resources = context.resources
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(locale)
            resources.updateConfiguration(config, resources.displayMetrics)
            // From API 24 a new context built from the copied configuration is returned; older
            // versions get back the original context, whose resources were just updated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.createConfigurationContext(config)
            }
            context
        } catch (e: Exception) {
            e.printStackTrace()
            context
        }
    }

    /**
     * Returns false instead of throwing when the tab cannot be launched, for example when no app
     * can handle the URL.
     */
    fun openCustomTab(activity: Activity, url: String): Boolean {
        try {
            // 构建 Custom Tabs Intent
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()

            customTabsIntent.launchUrl(activity, Uri.parse(url))

            return true
        } catch (e: Throwable) {
            return false
        }
    }


    /**
     * 使用外部浏览器打开链接
     *
     * @param activity
     * @param url
     */
    fun openUrlInBrowser(activity: Activity, url: String, requestCode: Int = 0,needResult: Boolean= false): Boolean {
        try {
            val content_url = Uri.parse(url)
            val intent = Intent()
            // The new-task flag is set only when no result is wanted, because an activity started
            // for a result in a new task reports a cancelled result at once.
            if (!needResult) intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Intent.ACTION_VIEW
            intent.data = content_url
            // 如果需要回调结果，则使用Activity中的startActivityForResult方法
            if (needResult) {
                activity.startActivityForResult(intent, requestCode)
            } else {
                activity.startActivity(intent)
            }
            return true
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * 判断是否主进程
     * @param context [Context]
     * @return Boolean
     */
    fun isMainProcess(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = Process.myPid()
        val runningAppProcesses = manager.runningAppProcesses
        // If this pid is missing from the list or the list is null, the code falls through and the
        // process is treated as the main one.
        runningAppProcesses?.firstOrNull { it.pid == pid }?.let {
            return it.processName == context.packageName
        }
        return true
    }




    /**
     * 判断设备是否属于低内存设备（总内存不超过4GB视为低内存）
     * @return true 表示低内存设备，false 表示内存充足
     */
    fun isLowMemoryDevice(context: Context): Boolean {
        val totalMemory = getTotalMemory(context)
        // Example: a device reporting 3,900,000,000 bytes is at or under 4,294,967,296 and counts
        // as low memory, while one with 6 GB does not.
        if (totalMemory == 0L) return false // 无法获取内存信息时默认返回false
        // 判断：当总内存不超过4个1GB时，即视为低内存设备
        return totalMemory <= 4 * ONE_GIGABYTE
    }

    /**
     * 获取设备总内存大
     */
    fun getTotalMemory(context: Context): Long {
        // Returns 0 when the service is not an ActivityManager, and isLowMemoryDevice reads that 0
        // as unknown.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { activityManager ->
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            memoryInfo.totalMem
        } ?: 0L
    }

    /**
     * 获取获取系统默认语言
     */
    fun getSystemLocale(): Locale {
        try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales.get(0)
            } else {
                Resources.getSystem().configuration.locale
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            return Locale.getDefault()
        }
    }

    /**
     * 通过反射获取当前进程名
     */
    fun getProcessNameReflect(context: Context): String {
        return try {
            // 反射获取ActivityThread对象
            val applicationClass = context.applicationContext as Application
            // Walks from the Application through mLoadedApk to mActivityThread and calls its
            // getProcessName; any missing member throws, and the method then returns an empty
            // string.
            val mLoadedApkField: Field = applicationClass.javaClass.getField("mLoadedApk")
            mLoadedApkField.isAccessible = true
            val mLoadedApkObj = mLoadedApkField.get(applicationClass)
            val mActivityThreadField = mLoadedApkObj.javaClass.getDeclaredField("mActivityThread")
            mActivityThreadField.isAccessible = true
            val mActivityThreadObj = mActivityThreadField.get(mLoadedApkObj)
            val getProcessNameMethod = mActivityThreadObj.javaClass.getDeclaredMethod("getProcessName")
            getProcessNameMethod.invoke(mActivityThreadObj) as String
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 通过/proc/pid/cmdline文件获取进程名
     */
    fun getProcessNameFromCmdline(): String {
        return try {
            val pid = Process.myPid()
            val cmdlineFile = File("/proc/$pid/cmdline")
            val reader = BufferedReader(FileReader(cmdlineFile))
            val line = reader.readLine()
            reader.close()
            // cmdline separates arguments with NUL bytes, so trimming every char at or below a
            // space strips the leading and trailing NULs; an empty file makes readLine return
            // null, and the resulting exception yields an empty string.
            line.trim { it <= ' ' }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 通过ActivityManager获取当前进程名
     */
    fun getProcessNameFromActivityManager(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = Process.myPid()
        val processInfos = activityManager.runningAppProcesses
        // Gives an empty string when the list is null or lacks this pid, which lets
        // getCurrentProcessName move on to its next lookup.
        return processInfos?.find { it.pid == pid }?.processName ?: ""
    }

    /**
     * 获取当前进程名
     */
    fun getCurrentProcessName(context: Context): String {
        // 优先使用Android 9及以上的官方API
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28 and later read the name directly; older versions try ActivityManager, then
            // /proc cmdline, then reflection, stop at the first non-empty result and return an
            // empty string if all three fail.
            Application.getProcessName()
        } else {
            // 降级方案：优先尝试ActivityManager方式
            var processName = getProcessNameFromActivityManager(context)
            if (processName.isEmpty()) {
                // 再尝试/proc文件方式
                processName = getProcessNameFromCmdline()
                if (processName.isEmpty()) {
                    // 最后尝试反射方式
                    processName = getProcessNameReflect(context)
                }
            }
            processName
        }
    }


    fun getVersionCode(context: Context): Int {
        try {
            val packageManager = context.packageManager
            // Any failure, such as the package not being found, leads to the 0 returned below
            // rather than an exception.
            val packageInfo = packageManager.getPackageInfo(context.packageName, 1)
            return packageInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    /*获取程序版本*/
    fun getVersionName(context: Context): String {
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 1)
            return packageInfo.versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }


    /**
     * 获取APP名称
     * @param context
     */
    fun getAppLabel(context: Context): String {
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }


    fun getDefaultLocale(): Locale {
        try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The adjusted default list puts the app's default locale first; if anything
                // throws, the JVM default is used.
                LocaleList.getAdjustedDefault().get(0)
            } else {
                Locale.getDefault()
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            return Locale.getDefault()
        }
    }

    /**
     * Runs action once on the main thread, either when its queue next goes idle or after timeout
     * milliseconds, whichever comes first; a null timeout waits only for idle.
     */
    fun runWhenIdle(action: () -> Unit, timeout: Long?) {
        val handler = Handler(Looper.getMainLooper())

        val idleHandler = MessageQueue.IdleHandler {
            // 移除可能的延迟任务（避免重复执行）
            handler.removeCallbacksAndMessages(null)
            action()
            // Returning false removes the idle handler after its first run.
            false
        }

        fun schedule(queue: MessageQueue) {
            // 设置延迟兜底（在队列空闲前强制执行）
            timeout?.apply {
                handler.postDelayed({
                    // Removing the idle handler first keeps the idle path from running action
                    // again after the timeout has fired.
                    queue.removeIdleHandler(idleHandler)
                    action()
                }, timeout)
            }
            queue.addIdleHandler(idleHandler)
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            schedule(Looper.myQueue())
        } else {
            val mainLooper = Looper.getMainLooper()
            val mainQueue = mainLooper.queue
            schedule(mainQueue)
        }
    }

    fun withNormalFontScale(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        // Forcing fontScale to 1.0 makes text in the returned context ignore the user's font size
        // setting; the passed context's configuration is copied, not changed.
        configuration.fontScale = 1.0f
        return context.createConfigurationContext(configuration)
    }
}
