/*
 * Streams a URL straight into the target path after recreating the file and its parent
 * directories. The body comes from the API service's downloadStream call and is copied in 1 KB
 * chunks. Non-success responses and exceptions both delete the file, may send a report, and return
 * false.
 */
package com.tormelin.moboshort.core.http

import android.util.Log
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.util.CommonUtil
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * 下载文件至指定路径 异步函数
 */
internal suspend fun downloadFileTo(
    savedFilePath: String,
    downloadUrl: String,
    needReport: Boolean,
    reportBizTypeName: String?
): Boolean {
    var cacheFile: File? = null
    var inputStream: InputStream? = null
    var outputStream: FileOutputStream? = null
    try {
        // 有则删除后 重新创建下载
        cacheFile = File(savedFilePath)
        cacheFile.parentFile?.mkdirs()
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
        // Deleting and recreating the file first means the old content is gone even if the request
        // below fails.
        cacheFile.createNewFile()
        val apiService = VideoHttpRequest.getApiService(VideoHttpCommonApiService::class.java)
        val downloadCall = apiService.downloadStream(downloadUrl)
        val downloadResponse = downloadCall.body()
        // A non-2xx response or a missing body falls through to the failure path below.
        if (downloadCall.isSuccessful && downloadResponse != null) {
            // 将文件流写入本地
            inputStream = downloadResponse.byteStream()
            outputStream = FileOutputStream(cacheFile)
            downloadResponse.contentLength()
            val buffer = ByteArray(1024)
            var length = inputStream.read(buffer)
            while (length != -1) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
            return true
        }
        // 删除下载失败的文件
        try {
            cacheFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 上报异常
        if (needReport && !reportBizTypeName.isNullOrBlank()) {
            val bizExtProperties = HashMap<String, Any>()
            bizExtProperties["bizUrl"] = downloadUrl
            // Here the report carries the call's toString instead of a stack trace, since no
            // exception was thrown.
            SensorsDataHelper.reportAppClientBiz(reportBizTypeName, downloadCall.toString(), "", "", "",
                bizExtProperties
            )
        }
        return false
    } catch (e: Exception) {
        e.printStackTrace()
        try {
            // 删除下载失败的文件
            cacheFile?.delete()
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
        // 上报异常
        if (needReport && !reportBizTypeName.isNullOrBlank()) {
            val bizExtProperties = HashMap<String, Any>()
            bizExtProperties["bizUrl"] = downloadUrl
            SensorsDataHelper.reportAppClientBiz(reportBizTypeName, Log.getStackTraceString(e), "", "", "",
                bizExtProperties
            )
        }
        return false
    } finally {
        CommonUtil.closeQuietly(inputStream)
        CommonUtil.closeQuietly(outputStream)
    }
}
