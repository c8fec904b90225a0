package com.tormelin.component.pay.google

import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.model.PayCreateOrderResult
import com.tormelin.component.pay.base.model.PayErrorDetailMessage
import com.tormelin.component.pay.base.model.PayRequestItem

/**
 * Tells the pay module's listener that the store's purchase flow was shown for an order.
 */
@Suppress("FunctionName")
internal fun PurchaseNotifyTask(item: PayRequestItem, result: PayCreateOrderResult) {
    CDPay.report(
        PayErrorDetailMessage(
            bizMsg = "google purchase flow launched",
            bizContent = "orderId=${result.parameter}, itemId=${item.itemId}",
            bizType = "PayGoogleLaunch",
        )
    )
}
