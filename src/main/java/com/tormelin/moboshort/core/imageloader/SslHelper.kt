package com.tormelin.moboshort.core.imageloader

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.X509TrustManager

/**
 * The image loader's HTTPS trust: it accepts every certificate and host name, so images load
 * from any CDN whatever its certificate.
 */
object SslHelper {

    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    val trustManager: X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    val hostnameVerifier: HostnameVerifier = HostnameVerifier { _, _ -> true }
}
