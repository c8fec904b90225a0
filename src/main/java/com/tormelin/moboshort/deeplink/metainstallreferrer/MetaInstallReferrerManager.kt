/*
 * Reads an install referrer row from the first Meta app content provider found on the device. It
 * sends that row as JSON to DeepLinkManager for decryption, stores the series id and link that
 * come back, and passes them once to a registered listener. starFetchInstallReferrer runs on a
 * global IO coroutine, and registerListener may be called before or after the result arrives. Both
 * paths end in dispatchToListener, which fires only once a result is stored and then clears the
 * listener. The object's fields are shared between that coroutine and the main thread.
 */
package com.tormelin.moboshort.deeplink.metainstallreferrer

import android.database.Cursor
import android.net.Uri
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.deeplink.DeepLinkManager
import com.tormelin.moboshort.deeplink.DeepLinkType
import com.tormelin.moboshort.report.base.ReportDeepLinkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MetaInstallReferrerManager {
    /**
     * These fields keep their defaults until a decrypt succeeds, and rawInstallReferrer being
     * non-blank is what marks a stored result.
     */
    private var seriesId:Long = 0
    private var ndAction: String = ""
    private var requestTs:Long = 0
    private var rawInstallReferrer: String = ""
    /**
     * Cleared after one delivery, so each registered listener gets at most one callback.
     */
    private var listener: OnMetaInstallReferrerListener? = null
    
    interface OnMetaInstallReferrerListener{
        /**
         * requestTs is elapsed milliseconds from fetch start to result, not a clock time.
         */
        fun onReferrerReceived(seriesId : Long, ndAction:String, rawInstallReferrer: String,requestTs:Long)
    }
    
    fun starFetchInstallReferrer(){
        KtCoroutineUtil.globalIOCoroutineScope.launch {
            // Taken before the provider query, so requestTs covers both the query and the network
            // decrypt.
            val firebaseRequestTs = System.currentTimeMillis()
            val installReferrer = queryInstallReferrer()
            // No provider, row or readable data; this fetch yields no result, so the waiting
            // listener is dropped.
            if(installReferrer == null){
                listener = null
                return@launch
            }

            try {
                val jsonStr = installReferrer.toJsonStr()
                if (jsonStr == null || jsonStr.isBlank()) {
                    listener = null
                    return@launch
                }

                val response =
                    DeepLinkManager.requestDeepLink(
                        DeepLinkType.META_INSTALL_REFERRER_DECRYPT, jsonStr,"",0L,false,0)
                // A failed response keeps the listener, so a result from a later fetch could still
                // reach it.
                if (!response.isSuccess || response.data == null) {
                    return@launch
                }

                val install = (response.data as ReportDeepLinkResult)
                // The result is used if either field is present; for example, seriesId 0 with a
                // non-blank link passes.
                if (install.seriesId<=0&& install.link.isNullOrBlank())
                {
                    return@launch
                }
                
                rawInstallReferrer = jsonStr

                // 通知自定义监听器
                seriesId = install.seriesId
                ndAction = install.link
                // For example, a start at 1000 and a finish at 1850 gives 850.
                requestTs = System.currentTimeMillis() -firebaseRequestTs
                // Switches to the main thread so the listener callback runs there.
                withContext(Dispatchers.Main){
                    dispatchToListener()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener = null
            }
        }

    }

    // 设置监听器，若已有结果则立即分发
    fun registerListener(listener: OnMetaInstallReferrerListener?) {
        // Passing null just clears the listener; a new listener replaces any earlier one that was
        // not yet served.
        this.listener = listener
        dispatchToListener()
    }

    private fun queryInstallReferrer(): MetaInstallReferrerDetail? {
        var cursor: Cursor? = null
        try {
            // The app id becomes the last path segment of the provider URI.
            val fbAppId =
                CDApplication.appContext.resources.getString(R.string.facebook_app_id)
            val COLUMN_INSTALL_REFERRER = "install_referrer"
            val COLUMN_IS_CT = "is_ct"
            val COLUMN_ACTUAL_TIMESTAMP = "actual_timestamp"
            val PROJECTION: Array<String> = arrayOf(COLUMN_INSTALL_REFERRER, COLUMN_IS_CT, COLUMN_ACTUAL_TIMESTAMP)
            val uri: Uri
            val packageManager = CDApplication.appContext.packageManager
            // Checks Facebook, then Instagram, then Facebook Lite, and the first provider that
            // resolves wins.
            val provider = packageManager.resolveContentProvider("com.facebook.katana.provider.InstallReferrerProvider", 0)
            if (provider != null) {
                uri = Uri.parse("content://com.facebook.katana.provider.InstallReferrerProvider/$fbAppId")
            } else if (packageManager.resolveContentProvider("com.instagram.contentprovider.InstallReferrerProvider", 0) != null) {
                uri = Uri.parse("content://com.instagram.contentprovider.InstallReferrerProvider/$fbAppId")
            } else if (packageManager.resolveContentProvider("com.facebook.lite.provider.InstallReferrerProvider", 0) != null) {
                uri = Uri.parse("content://com.facebook.lite.provider.InstallReferrerProvider/$fbAppId")
            } else {
                return null
            }
             cursor = CDApplication.appContext.contentResolver
                .query(uri, PROJECTION, null, null, null)
            if (cursor == null) {
                return null
            }
            // Only the first row is read; an empty cursor gives null.
            if (!cursor.moveToFirst()) {
                return null
            }
            // getColumnIndex returns -1 for a missing column, and the read that follows then fails
            // into the catch below.
            val INSTALL_REFERRER_COLUMN_INDEX = cursor.getColumnIndex(COLUMN_INSTALL_REFERRER)
            val ACTUAL_TIMESTAMP_COLUMN_INDEX = cursor.getColumnIndex(COLUMN_ACTUAL_TIMESTAMP)
            val IS_CT_COLUMN_INDEX = cursor.getColumnIndex(COLUMN_IS_CT)

            val installReferrer = cursor.getString(INSTALL_REFERRER_COLUMN_INDEX)
            val timestamp = cursor.getLong(ACTUAL_TIMESTAMP_COLUMN_INDEX)
            val isCt = cursor.getInt(IS_CT_COLUMN_INDEX)

            return MetaInstallReferrerDetail(
                installReferrer,
                timestamp,
                isCt
            )

        } catch (e: Exception) {
            // Every failure gives null, and finally closes the cursor on every path.
            return null
        }finally {
            cursor?.close()
        }
    }

  
    fun dispatchToListener() {
        // Needs a listener, a stored referrer and a usable result; once delivered, further calls
        // do nothing until a new listener is registered.
        listener?.let {
            if (rawInstallReferrer.isNotBlank()) {
                if (seriesId > 0 || ndAction.isNotBlank()) {
                    listener?.onReferrerReceived(seriesId, ndAction,rawInstallReferrer,requestTs)
                    listener = null
                    
                }
            }
        }
    }
}
