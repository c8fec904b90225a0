package com.tormelin.component.pay.base

import com.tormelin.component.pay.base.model.PayErrorDetailMessage

/**
 * The outcome of one CDPay.pay call, delivered once on the main thread.
 */
interface IPayCallback {
    fun cancel()

    fun failed(errorCode: Int, payReportMessage: PayErrorDetailMessage?)

    /**
     * The pay server has confirmed the payment of the order.
     */
    fun success(cdOrderId: String, thirdOrderId: String)
}
