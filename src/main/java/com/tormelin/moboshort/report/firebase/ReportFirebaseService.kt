/*
 * Logs purchases and custom events to Firebase Analytics. FirebaseApp and the analytics instance
 * are created in the constructor. If that throws, mFirebaseAnalytics stays null and every later
 * logEvent is skipped through safe calls. Each call proceeds only when the Firebase bit of its
 * flag is set, and exceptions are printed, not rethrown.
 */
package com.tormelin.moboshort.report.firebase

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.report.base.thirdservice.IReportFirebaseService
import com.tormelin.moboshort.report.base.thirdservice.IReportThirdService
import com.didi.drouter.annotation.Service
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Registered with DRouter as the IReportFirebaseService implementation.
 */
@SuppressLint("MissingPermission")
@Service(cache = 2, function = [IReportFirebaseService::class])
class ReportFirebaseService : IReportFirebaseService {
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    init {
        try {
            //初始化firebase
            FirebaseApp.initializeApp(CDApplication.appContext)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(CDApplication.appContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun init(context: Context) {

    }

    override fun rechargeSuccess(price: String, seriesId: String, flag: Int) {
        // For example, the default mask 0x1E passes because 0x1E and 0x04 is 0x04, while a
        // Facebook-only 0x02 is skipped.
        if (flag and IReportThirdService.FLAG_FIREBASE_REPORT_ENABLE == IReportThirdService.FLAG_FIREBASE_REPORT_ENABLE) {
            try {
                var value = 0.0
                try {
                    value = price.toDouble()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Sent as the "purchase" event with a double "value" and a fixed "USD" "currency".
                val params = Bundle()
                params.putDouble("value", value)
                params.putString("currency", "USD")
                mFirebaseAnalytics?.logEvent("purchase", params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun googlePlayPurchase(
        isSubscribe: Boolean,
        price: String,
        sku: String,
        receiptOriginalJson: String,
        receiptSignature: String,
        purchaseToken: String,
        purchaseTime: Long
    ) {

    }

    override fun reportEvent(eventName: String, paramsMap: Map<String, String>, flag: Int) {
        if (flag and IReportThirdService.FLAG_FIREBASE_REPORT_ENABLE == IReportThirdService.FLAG_FIREBASE_REPORT_ENABLE) {
            try {
                // No parameters means a null bundle; otherwise every entry is copied into the
                // Bundle as a string.
                if (paramsMap.isEmpty()) {
                    mFirebaseAnalytics?.logEvent(eventName, null)
                } else {
                    val params: Bundle = Bundle()
                    for ((key, value) in paramsMap.entries) {
                        try {
                            params.putString(key, value)
                        } catch (e: Exception) {
                        }
                    }
                    // Reached only when every putString call failed; the event is then sent with a
                    // null bundle.
                    if (params.isEmpty) {
                        mFirebaseAnalytics?.logEvent(eventName, null)
                    } else {
                        mFirebaseAnalytics?.logEvent(eventName, params)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
