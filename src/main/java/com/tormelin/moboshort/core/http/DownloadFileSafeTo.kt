/*
 * Downloads a URL into a sibling temp file with a .downloading suffix and renames it to the target
 * name only after success, so the target is only ever written by the rename. An existing target is
 * kept unless force is set, and exceptions may be reported.
 */
package com.tormelin.moboshort.core.http

import android.util.Log
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.renameFileInParent
import java.io.File

/**
 * 下载文件至指定文件 异步函数（安全下载，全部下载完成后才进行重命名）
 */
internal suspend fun downloadFileSafeTo(
    savedFilePath: String,
    force: Boolean,
    downloadUrl: String,
    needReport: Boolean,
    reportBizTypeName: String?
): Boolean {
    val cacheFilePath = savedFilePath + ".downloading"
    var cacheFile: File? = null
    return try {
        // 有则删除后 重新创建下载
        val savedFile = File(savedFilePath)
        if (savedFile.exists()) {
            if (force) {
                savedFile.delete()
            } else {
                // Without force, an existing file counts as already downloaded; the finally block
                // then runs with cacheFile still null.
                return true
            }
        }
        val downloadFile = VideoHttpRequest.downloadFile(downloadUrl, cacheFilePath, needReport, reportBizTypeName.orEmpty())
        cacheFile = File(cacheFilePath)
        if (!downloadFile) {
            false
        } else {
            // 下载缓存文件重命名
            cacheFile.renameFileInParent(savedFile.name)
            true
        }
    } catch (e: Exception) {
        // 上报异常
        if (needReport && !reportBizTypeName.isNullOrBlank()) {
            val bizExtProperties = HashMap<String, Any>()
            bizExtProperties["bizUrl"] = downloadUrl
            SensorsDataHelper.reportAppClientBiz(reportBizTypeName, Log.getStackTraceString(e), "", "", "",
                bizExtProperties
            )
        }
        false
    } finally {
        try {
            // 删除下载的缓存文件
            cacheFile?.delete()
        } catch (e: Exception) {
        }
    }
}
