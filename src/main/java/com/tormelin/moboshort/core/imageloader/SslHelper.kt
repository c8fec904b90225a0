package com.tormelin.moboshort.core.imageloader

import java.security.KeyStore
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * The image loader's HTTPS trust: the platform's trusted certificates and OkHttp's host name
 * check, so images load from any CDN whose certificate is valid for its host.
 */
object SslHelper {

    val trustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers.first { it is X509TrustManager } as X509TrustManager
        }

    val hostnameVerifier: HostnameVerifier = OkHostnameVerifier
}
