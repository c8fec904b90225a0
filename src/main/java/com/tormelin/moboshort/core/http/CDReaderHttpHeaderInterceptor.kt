/*
 * Adds a signed client-info header to every outgoing request. Device, app and user fields are
 * gathered into a map, the request body text is reduced to an MD5 hex digest, and buildSignBase
 * turns the map plus that digest into an HMAC-SHA256 keyed with the app key. The sign is then
 * added to the map, the whole map goes out as JSON in the clientinfo header, and x-sign-version
 * marks the signing scheme.
 */
package com.tormelin.moboshort.core.http

import android.content.res.Resources
import android.os.Build

import androidx.core.os.ConfigurationCompat

import com.tormelin.component.core.CDComponent
import com.google.gson.Gson

import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

class CDReaderHttpHeaderInterceptor : Interceptor {
    @Suppress("OVERRIDE_DEPRECATION")
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val body = originalRequest.body
        val clientInfoMap = HashMap<String, Any>()
        // Fields are added in order, so if any getter throws, the fields after it are left out and
        // the request still goes out, signed over whatever was collected.
        try {
            val config = CDComponent.getInstance()
            clientInfoMap["device"] = Build.MODEL
            clientInfoMap["device2"] = Build.DEVICE
            clientInfoMap["sw"] = config.screenWidth
            clientInfoMap["sh"] = config.screenHeight
            clientInfoMap["osver"] = Build.VERSION.RELEASE
            clientInfoMap["appver"] = config.getAppVersion()
            clientInfoMap["corever"] = config.getCoreVersion()
            clientInfoMap["mt"] = config.getMt()
            clientInfoMap["x"] = config.getProductX()
            clientInfoMap["appid"] = config.appId
            clientInfoMap["langid"] = config.getLangId()
            clientInfoMap["chl"] = config.getChannel()
            clientInfoMap["androidid"] = config.androidId
            clientInfoMap["UniqueCdReaderId"] = config.androidId
            clientInfoMap["sid"] = config.sid
            clientInfoMap["guid"] = config.guid
            clientInfoMap["userid"] = config.userId
            clientInfoMap["utcoffset"] = getUtcOffset()
            clientInfoMap["supportutctime"] = 1 //读取端支持服务器端获取UTC时间
            clientInfoMap["timestamp"] = System.currentTimeMillis()
            clientInfoMap["ver"] = config.serverProtocolVersion
            // Falls back to the JVM default locale when the system configuration reports no first
            // locale, and the same value fills both syslanguage and locale.
            val defaultLocale =
                ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
            clientInfoMap["syslanguage"] = defaultLocale ?: Locale.getDefault()
            clientInfoMap["idfa"] = config.getGoogleAdId()
            clientInfoMap["locale"] = defaultLocale ?: Locale.getDefault() //国际化基本信息
            clientInfoMap["build"] = Build.ID
            clientInfoMap["sendid"] = config.getSendId()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val bodyString = readRequestBody(body)
        // The body text is hashed rather than sent, so a null or unreadable body is signed as the
        // digest of an empty string.
        var encryptBodyString = md5(bodyString)
        // A copy is signed so that "body" enters the signature but never the header; sign is
        // computed before it is put into the map, so it never covers itself.
        val sign = buildSignBase(clientInfoMap.toMutableMap().apply {
            put("body", encryptBodyString)
        })
        clientInfoMap["sign"] = sign
        val requestBuilder: Request.Builder = originalRequest.newBuilder()
        requestBuilder.header("clientinfo", toJson2(clientInfoMap))
        requestBuilder.header("x-sign-version", "v2") //头加签标识
        return chain.proceed(requestBuilder.build())
    }

    /**
     * If Gson fails, an empty string comes back and the clientinfo header is sent empty.
     */
    fun toJson2(`object`: Any?): String {
        return try {
            Gson().toJson(`object`)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Copies the body into a fresh buffer and decodes it as UTF-8, returning "" for a null body or
     * on any write error.
     */
    fun readRequestBody(body: RequestBody?): String {
        if (body == null) {
            return ""
        }
        val buffer = Buffer()
        var bodyString: String

        try {
            body.writeTo(buffer)
            bodyString = buffer.readUtf8()
        } catch (e: Exception) {
            bodyString = ""
            e.printStackTrace()
        } finally {
            try {
                buffer.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return bodyString
    }

    /**
     * Keys are sorted case-insensitively and values rendered with toString, e.g. {sw=1080,
     * appid=a} becomes "appid=a&sw=1080". Keys that differ only in case collapse into one entry.
     * Returns "" for null or empty input or on any error.
     */
    fun buildSignBase(params: Map<String, Any?>?): String {
        try {
            if (params.isNullOrEmpty()) {
                return ""
            }
            val sortedMap: TreeMap<String, Any?> = TreeMap(String.CASE_INSENSITIVE_ORDER)
            sortedMap.putAll(params)

            val sb = StringBuilder()
            for (entry in sortedMap.entries) {
                val key = entry.key
                val value = entry.value
                sb.append("$key=$value&")
            }

            var data = sb.toString()
            if (data.length > 1 && data.endsWith("&")) {
                data = data.substring(0, data.length - 1)
            }
            return hmacSha256(data, CDComponent.getInstance().appKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Returns lowercase hex with two digits per byte, or "" on failure.
     */
    fun md5(str: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val result = digest.digest(str.toByteArray())
            val sb = StringBuilder()
            for (b in result) {
                val number = b.toInt() and 0xff
                val hex = Integer.toHexString(number)
                // toHexString drops leading zeros, so 0x0a would give "a" without this padding
                // instead of "0a".
                if (number < 16) {
                    sb.append(0)
                }
                sb.append(hex)
            }
            sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Keys the MAC with the UTF-8 bytes of secretKey and returns the tag as lowercase hex, or ""
     * on any error.
     */
    fun hmacSha256(data: String, secretKey: String): String {
        try {
            val hmacSha256 = "HmacSHA256"
            val mac = Mac.getInstance(hmacSha256)
            val secretKeySpec =
                SecretKeySpec(
                    secretKey.toByteArray(charset("UTF-8")),
                    hmacSha256
                )
            mac.init(secretKeySpec)
            val macData = mac.doFinal(data.toByteArray(charset("UTF-8")))
            val hmacStringBuilder = StringBuilder()
            for (b in macData) {
                // Setting bit 0x100 forces three hex digits and substring(1, 3) keeps the low two,
                // e.g. 0x0a becomes 0x10a, then "10a", then "0a".
                hmacStringBuilder.append(Integer.toHexString(b.toInt() and 0xFF or 0x100).substring(1, 3))
            }
            return hmacStringBuilder.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun getUtcOffset(): Int {
        val zone = TimeZone.getDefault()
        // Seconds east of UTC. DST is counted only when it is active now, e.g. UTC+8
        // with no DST gives 28800.
        return zone.getOffset(System.currentTimeMillis()) / 1000
    }
}
