/*
 * Turns an action link into the screen or operation it names. The string overload parses the text
 * with NdAction.parse and hands the result to the NdAction overload, which switches on the action
 * name and reads typed values from the parsed parameter map. Web actions get their link from
 * urlOf, and browser actions go through openInBrowser, which asks for a result only when the extra
 * params request one with a valid request code. The extra params also carry the recharge target,
 * recharge extension and Sensors page and widget events on to the screens that are opened.
 */
package com.tormelin.moboshort.util

import android.app.Activity
import android.content.Intent
import com.tormelin.component.architecture.KtCoroutineUtil
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.NdAction
import com.tormelin.moboshort.core.http.VideoHttpRequest
import com.tormelin.moboshort.core.util.AppUtil
import com.tormelin.moboshort.model.LocalNdActionExtraParams
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.ui.bonuscenter.BonusCenterActivity
import com.tormelin.moboshort.ui.customerservice.CustomerServiceActivity
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import com.tormelin.moboshort.ui.wallet.WalletActivity
import com.tormelin.moboshort.ui.web.CDWebViewActivity
import kotlinx.coroutines.launch

/**
 * Runs ndaction links ("ndaction:<name>(k=v&k2=v2,TrackPosition=x)", see core.biz.NdAction) and
 * plain http(s) links, which NdAction reads as toinweb. An unknown action, a link that does not
 * parse, or a null activity does nothing.
 */
object NdActionBizUtil {

    fun handleNdAction(
        activity: Activity?,
        ndActionStr: String?,
        extraParams: LocalNdActionExtraParams? = null
    ) {
        // A null or blank string stops here, before any parsing.
        if (ndActionStr.isNullOrBlank()) return
        handleNdAction(activity, NdAction.parse(ndActionStr), extraParams)
    }

    fun handleNdAction(
        activity: Activity?,
        ndAction: NdAction?,
        extraParams: LocalNdActionExtraParams? = null
    ) {
        if (activity == null || ndAction == null) return
        // A key missing from the map reads as null, and each branch below turns that into its own
        // default.
        val params = ndAction.parsedActionParamsMap
        when (ndAction.actionName) {
            // All three web actions open the in-app web view, even when urlOf finds no link and
            // returns an empty string.
            NdAction.ND_ACTION_TO_WEB, NdAction.ND_ACTION_TO_IN_WEB, NdAction.ND_ACTION_TO_IN_WEB_WITH_TP ->
                CDWebViewActivity.startWebView(activity, urlOf(ndAction))

            NdAction.ND_ACTION_TO_BROWSER -> openInBrowser(activity, urlOf(ndAction), extraParams)

            // Only a non-blank link gets the common parameters appended and is opened.
            NdAction.ND_ACTION_TO_BROWSER_WITH_PARAMS -> urlOf(ndAction).takeIf { it.isNotBlank() }?.let {
                openInBrowser(activity, CDWebViewActivity.appendCommonParams(it), extraParams)
            }

            // With no extra params, the recharge center gets a target of -1.
            NdAction.ND_ACTION_RECHARGE_CENTER -> PayBizManager.openRechargeCenter(activity, extraParams?.rechargeTarget ?: -1)

            // In-app and subscription purchases build the same item, with the money parameter as
            // the order price and each missing parameter as an empty string.
            NdAction.ND_ACTION_RECHARGE_INAPP, NdAction.ND_ACTION_RECHARGE_SUBS -> PayBizManager.pay(
                activity,
                PayRequestItem(
                    itemId = params["itemId"].orEmpty(),
                    shopItemId = params["shopItemId"].orEmpty(),
                    orderPrice = params["money"].orEmpty(),
                    couponId = params["couponId"].orEmpty(),
                    paySource = params["paySource"].orEmpty(),
                    payCustomData = params["payCustomData"].orEmpty()
                ),
                rechargeTarget = extraParams?.rechargeTarget ?: -1,
                rechargeExtParam = extraParams?.rechargeExtParam.orEmpty()
            )

            // A missing or non-numeric seriesId becomes 0 and a bad episId becomes -1; for
            // example, "seriesId=12&episId=x" opens series 12 with start episode -1.
            NdAction.ND_ACTION_PLAY_VIDEO -> PlayVideoActivity.startPlayVideo(
                activity,
                params["seriesId"]?.toLongOrNull() ?: 0L,
                startPlayEpisId = params["episId"]?.toLongOrNull() ?: -1L,
                watchSourcePage = extraParams?.saPageEvent,
                watchSourceWidget = extraParams?.saWidgetEvent
            )
            NdAction.ND_ACTION_SWITCH_TO_MAIN_TAB ->
                MainActivity.launch(activity, fragmentIndex = params["index"]?.toIntOrNull() ?: -1)
            // Selects main fragment 0 and passes the index on as the series-store tab, with -1
            // when it is missing or not a number.
            NdAction.ND_ACTION_SWITCH_TO_CHANNEL_TAB ->
                MainActivity.launch(activity, fragmentIndex = 0, seriesStoreTabIndex = params["index"]?.toIntOrNull() ?: -1)
            NdAction.ND_ACTION_TO_WALLET -> WalletActivity.start(activity)
            NdAction.ND_ACTION_TO_SIGN_IN -> BonusCenterActivity.start(activity)
            // A link with no url parameter makes share return without opening anything.
            NdAction.ND_ACTION_SHOW_SHARE_VIEW -> share(activity, params["url"])

            NdAction.ND_ACTION_SHOW_CUSTOM_XIAOAN_CONVERSATION ->
                CustomerServiceActivity.start(activity, params["threadId"].orEmpty(), params["title"].orEmpty())

            // Runs in the global IO scope, so it is not bound to the activity; the wallet is
            // fetched after the user-info refresh returns.
            NdAction.ND_ACTION_REFRESH_USER_INFO -> KtCoroutineUtil.globalIOCoroutineScope.launch {
                CDAccountManager.refreshUserInfo()
                CDAccountManager.getWalletInfo()
            }

            NdAction.ND_ACTION_INTERNAL_HTTP_PROXY -> VideoHttpRequest.setEnableProxy(isOn(params["enable"]))

            // Flips the stored flag on each call, so two calls leave it as it was.
            NdAction.ND_ACTION_INTERNAL_SWITCH_SCREENSHOT -> AppPrefs.memoryFlag = !AppPrefs.memoryFlag
        }
    }

    /** A share sheet for the link. */
    fun share(activity: Activity?, url: String?) {
        if (activity == null || url.isNullOrBlank()) return
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url)
        // If the chooser cannot be started, the exception is printed and dropped.
        try {
            activity.startActivity(Intent.createChooser(intent, null))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The link of a web action: its whole parameter when that is a URL, else its url parameter. */
    private fun urlOf(ndAction: NdAction): String {
        val p = ndAction.actionParams
        return if (p.startsWith("http://") || p.startsWith("https://")) p else ndAction.parsedActionParamsMap["url"].orEmpty()
    }

    /**
     * The system browser; started for a result when the caller asks for the browser's result and
     * gives a request code.
     */
    private fun openInBrowser(activity: Activity, url: String, extraParams: LocalNdActionExtraParams?) {
        if (url.isBlank()) return
        // All three conditions must hold; otherwise the browser opens without a result, and the
        // request code is 0 when there are no extra params.
        val needResult = extraParams != null && extraParams.needBrowserResult && extraParams.isActivityRequestCodeValid
        AppUtil.openUrlInBrowser(activity, url, extraParams?.activityRequestCode ?: 0, needResult)
    }

    /**
     * "1" and "true" in any case count as on; null, "0" or any other text counts as off.
     */
    private fun isOn(value: String?): Boolean = value == "1" || value.equals("true", true)
}
