/*
 * Adds request-signing and client-identification headers to every outgoing OkHttp request.
 * intercept creates a random nonce and a timestamp in seconds, then passes both with the request
 * to sign. sign flattens GET query parameters or top-level POST JSON fields into sorted key=value
 * text and hashes it with the method, the salt, ts and nonce. getClientInfo gathers device, app,
 * account and locale values into a JSON header. The salt field is derived on the first sign call
 * and reused after that.
 */
package com.tormelin.moboshort.core.http

import android.content.res.Resources
import android.os.Build

import androidx.core.os.ConfigurationCompat

import com.tormelin.component.nsec.CDCommonNS
import com.tormelin.moboshort.core.AppGlobal
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.biz.SensorsDataHelper
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import com.tormelin.moboshort.core.util.AppUtil
import com.tormelin.moboshort.core.util.GsonUtil

import java.io.IOException
import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

import org.json.JSONArray
import org.json.JSONObject

class VideoHttpHeaderInterceptor : Interceptor {

    /**
     * Blank means the salt has not been derived yet, so sign computes it and stores it on first
     * use.
     */
    @JvmField
    var salt = ""
    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8. Returns "" for a null body
     * or a failed write, so sign treats both as having no parameters.
     */
    private fun readRequestBody(requestBody: RequestBody?): String {
        if (requestBody == null) return ""

        var buffer: Buffer? = null
        try {
            buffer = Buffer()
            requestBody.writeTo(buffer)
            val jsonString = buffer.readUtf8()
            return jsonString
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            buffer?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return ""
    }

    /**
     * Produces the lowercase hex MD5 of the string's bytes, always 32 characters. Bytes below 16
     * get a leading zero, so 0x0a becomes "0a" rather than "a". Returns "" if the digest is
     * unavailable.
     */
    private fun md5(str: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val bytes = digest.digest(str.toByteArray())
            val builder = StringBuilder()
            for (b in bytes) {
                val i = b.toInt() and 0xff
                if (i < 16) {
                    builder.append(0)
                }
                builder.append(Integer.toHexString(i))
            }
            builder.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Gives the default time zone's current offset from UTC in seconds, including daylight saving;
     * UTC+8 gives 28800.
     */
    private fun getUtcOffset(): Int {
        val tz = TimeZone.getDefault()
        return tz.getOffset(System.currentTimeMillis()) / 1000
    }

    /**
     * Only GET and POST are signed; any other method gets an empty x-sign. Null or blank values
     * are skipped. For POST, only top-level JSON primitives count, and a body that is not a JSON
     * object adds nothing.
     */
    fun sign(request: Request, nonce: String, ts: Long): String {
        val method = request.method
        if (method != "GET" && method != "POST") return ""

        val map: MutableMap<String, Any?> = linkedMapOf()
        if (method == "GET") {
            for (key in request.url.queryParameterNames) {
                val value = request.url.queryParameter(key)
                if (value.isNullOrBlank()) continue
                map[key] = value
            }
        } else {
            val content = readRequestBody(request.body)
            if (content.isNotBlank()) {
                try {
                    val jsonObject = JSONObject(content)
                    val keys = jsonObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = jsonObject[key]
                        if (value is JSONObject || value is JSONArray) continue
                        if (value.toString().isNotBlank()) {
                            map[key] = value
                        }
                    }
                } catch (_: Throwable) {
                }
            }
        }
        // Pairs are joined in key order with no separator, so {b=2, a=1} becomes "a=1b=2". Natural
        // String order puts uppercase keys before lowercase ones.
        val sb = StringBuffer()
        map.toSortedMap().forEach { (key, value) ->
            sb.append("$key=$value")

        }
        if (salt.isBlank()) {
            // The salt is the app key with every char shifted down by the hash of an AppUtil value
            val ak = CDCommonNS.getAK(CDApplication.appContext, CDConfigs.appId)
            val aptNum = AppUtil.getVersionName(CDApplication.appContext).hashCode()
            val fullStr = ak.toCharArray()
            for (index in fullStr.indices) {
                fullStr[index] = (fullStr[index].code - aptNum).toChar()
            }
            salt = String(fullStr)
        }
        // The method is prefixed directly to "salt=", giving for example
        // "GETsalt=<salt>&ts=<ts>&nonce=<nonce>&a=1b=2".
        return md5("${method}salt=$salt&ts=$ts&nonce=$nonce&$sb")
    }

    /**
     * If any lookup throws, the fields added before it are kept and the rest are missing, because
     * the catch only logs.
     */
    fun getClientInfo(): String {
        val clientInfo: MutableMap<String, Any?> = HashMap()
        try {
            val cd = AppGlobal.cdComponent
            val userEntity = CDAccountManager.userInfo
            clientInfo["device"] = Build.MODEL
            clientInfo["device2"] = Build.DEVICE
            clientInfo["device3"] = Build.PRODUCT
            clientInfo["sw"] = cd.screenWidth
            clientInfo["sh"] = cd.screenHeight
            clientInfo["osver"] = Build.VERSION.RELEASE
            clientInfo["appver"] = cd.appVersion
            clientInfo["corever"] = "2"
            clientInfo["mt"] = cd.mt
            clientInfo["x"] = CDConfigs.shortId
            clientInfo["appid"] = CDConfigs.appId
            clientInfo["langid"] = CDLanguageBizManager.langId
            clientInfo["chl"] = CDConfigs.clientTag
            clientInfo["androidid"] = cd.androidId
            clientInfo["UniqueCdReaderId"] = cd.androidId
            clientInfo["guid"] = cd.guid
            clientInfo["userid"] = userEntity.id
            clientInfo["utcoffset"] = getUtcOffset()
            clientInfo["supportutctime"] = 1
            clientInfo["timestamp"] = System.currentTimeMillis()
            clientInfo["ver"] = CDConfigs.versionCode
            // Takes the first system locale and falls back to the JVM default when the list is
            // empty. The same value fills both syslanguage and locale.
            val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0] ?: Locale.getDefault()
            clientInfo["syslanguage"] = locale
            clientInfo["idfa"] = cd.googleAdId
            clientInfo["locale"] = locale
            clientInfo["build"] = Build.ID
            if (!CDConfigs.afuid.isNullOrBlank()) {
                clientInfo["afuid"] = CDConfigs.afuid
            }
            clientInfo["activityLink"] = CDConfigs.pendingLink
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return GsonUtil.toJson(clientInfo)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val userEntity = CDAccountManager.userInfo
        // A fresh nonce and ts are made per request, and the same values go into both the headers
        // and the signed text. header() replaces any existing header of the same name. sign reads
        // the original request, not the builder.
        val nonce = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis() / 1000L
        builder.header("nonce", nonce)
        builder.header("ts", ts.toString())
        builder.header("x-verid", CDConfigs.versionCode.toString())
        builder.header("x-sign", sign(request, nonce, ts))
        builder.header("clientinfo", getClientInfo())
        builder.header("x-langid", CDLanguageBizManager.langId.toString())
        builder.header("accountId", userEntity.id.toString())
        builder.header("authorization", userEntity.token)
        builder.header("terminalType", "2")
        builder.header("x-sensorid", SensorsDataHelper.anonymousId)

        return chain.proceed(builder.build())
    }


}
