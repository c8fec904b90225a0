package com.tormelin.moboshort.repository

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.tormelin.component.pay.base.service.PayHttpRequest
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.pointTheAppAt
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import moboserver.core.Account
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * What the pay tests share: one backend stand-in for all of them, and the app's wiring to it for a
 * new device account each time. The pay module takes its server host once per process (an earlier
 * test's app may have started it when it came to the foreground), so the host is set here too.
 */
object PayTestEnv {
    val server: MoboServer by lazy { MoboServer().also { it.start() } }
    private var devices = 0

    /** Points the app (API and pay server) at the stand-in and logs in a new device's account. */
    fun newAccount(): Account {
        val deviceId = "pay-device-${++devices}"
        CDConfigs.mpayHost = server.baseUrl
        PayHttpRequest.setBaseUrl(server.baseUrl)
        pointTheAppAt(server, deviceId)
        runBlocking { assertTrue(CDAccountManager.loginDeviceAccount()) }
        return server.state.deviceAccount(deviceId)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds (the app's calls run on other threads). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** A store that sells the product asked for at once (the stand-in's own answer is unpaid). */
    class PaidStore : BillingStandIn.Responder {
        private fun ok() = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

        override fun connect() = ok()

        override fun queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(ok(), params.productList.map {
            ProductDetails("""{"productId":"${it.productId}","oneTimePurchaseOfferDetails":{"formattedPrice":"$4.99","priceAmountMicros":4990000,"priceCurrencyCode":"USD"}}""")
        })

        override fun purchase(activity: Activity, params: BillingFlowParams): PurchasesResult {
            val productId = params.productDetailsParamsList.single().productDetails.productId
            val json = """{"orderId":"GPA.1","productId":"$productId","purchaseToken":"token-${params.obfuscatedProfileId}",""" +
                """"purchaseState":1,"purchaseTime":1700000000000,"obfuscatedAccountId":"${params.obfuscatedAccountId}","obfuscatedProfileId":"${params.obfuscatedProfileId}"}"""
            return PurchasesResult(ok(), listOf(Purchase(json, "signature")))
        }

        override fun consume(params: ConsumeParams) = ConsumeResult(ok(), params.purchaseToken)
    }
}
