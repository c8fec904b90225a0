package com.tormelin.moboshort.ui.web

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.webkit.SslErrorHandler
import androidx.appcompat.app.AlertDialog
import com.tormelin.component.webviewcache.CDJsInterface
import com.tormelin.component.webviewcache.CDWebView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ui.pay.RechargeCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A page of the server stand-in in the app's web screen, and the page's calls through its bridge. */
@RunWith(RobolectricTestRunner::class)
class CDWebViewActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private val pageUrl get() = server.baseUrl + "page/bridge.html"

    private fun open(url: String): CDWebViewActivity =
        Robolectric.buildActivity(
            CDWebViewActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CDWebViewActivity::class.java).putExtra("url", url)
        ).setup().get()

    private fun CDWebViewActivity.webView(): CDWebView = findViewById(R.id.cdWebView)

    /** What the page's script does: CDJsBridge.postMessage(method, JSON.stringify(params)). */
    private fun CDWebViewActivity.pageCalls(method: String, params: String) {
        (shadowOf(webView()).getJavascriptInterface(CDWebView.JS_INTERFACE_NAME) as CDJsInterface).postMessage(method, params)
        // Bridge calls may hand their work to the main thread, and idling runs it so the test sees
        // its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun thePagesNdActionCallThroughTheBridgeOpensItsScreen() {
        val activity = open(pageUrl)
        // Loading appends a query to the page URL, so the loaded address is the page URL followed
        // by '?'.
        assertTrue(shadowOf(activity.webView()).lastLoadedUrl.startsWith("$pageUrl?"))

        // The params are the JSON the page would send: an ndaction string that routes to the
        // recharge centre.
        activity.pageCalls("ndAction", """{"ndaction":"ndaction:rechargecenter()"}""")

        assertEquals(RechargeCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theCommonParametersAreAppendedOnce() {
        // Reopening the loaded address must give the same URL, so parameters already in it are not
        // added a second time.
        val loaded = shadowOf(open(pageUrl).webView()).lastLoadedUrl
        val uri = Uri.parse(loaded)
        assertEquals("4", uri.getQueryParameter("mt"))
        // Exactly one uid; a second append would make this 2.
        assertEquals(1, uri.getQueryParameters("uid").size)

        // the page opens its own address again, parameters and all
        assertEquals(loaded, shadowOf(open(loaded).webView()).lastLoadedUrl)
    }

    @Test
    fun anAnswerGoesBackToThePageFunctionItNames() {
        val activity = open(pageUrl)

        // The item id is unknown to the app, so the answer carries an empty list, and
        // jsfunctionname names the page function that receives it.
        activity.pageCalls("price_convertFromItemId", """{"itemids":[{"itemid":"no_such_item","rate":1}],"jsfunctionname":"onPrices"}""")

        // The answer is wrapped in try/catch, so an error in the page function stays inside the
        // page.
        assertEquals("try{onPrices({\"itemids\":[]})}catch(e){}", shadowOf(activity.webView()).lastEvaluatedJavascript)
    }

    @Test
    fun startedForAResultThePagesCloseCallReturnsTheRechargeTarget() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The call records a start for result; the test then builds the web activity from that
        // intent itself.
        CDWebViewActivity.startWebViewForResult(caller, pageUrl, 20031321)
        val started = shadowOf(caller).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(CDWebViewActivity::class.java, started.intent).setup().get()

        activity.pageCalls("closePage", "{}")

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The default of 0 passed to getIntExtra proves the extra is really present, with the
        // value -1.
        assertEquals(-1, shadowOf(activity).resultIntent.getIntExtra("rechargeTarget", 0))
    }

    @Test
    fun eachCertificateErrorIsAskedAbout() {
        val activity = open(pageUrl)
        val webView = activity.webView()
        var proceeded = 0
        // Counts proceed calls; cancel does nothing, so only proceeding is observed.
        val handler = object : SslErrorHandler() {
            override fun proceed() {
                proceeded++
            }

            override fun cancel() {}
        }
        val error = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, pageUrl)

        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, error)
        // Nothing proceeds on its own: a dialog asks the user first.
        assertEquals(0, proceeded)
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button's effect reaches the handler only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, proceeded)

        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, error)
        // A second error for the same URL is not let through on the earlier answer.
        assertEquals(1, proceeded)
        // It opens a new dialog, distinct from the first and showing.
        assertTrue(ShadowDialog.getLatestDialog() !== first && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theFileChooserHandsThePickedImageToThePage() {
        val activity = open(pageUrl)
        var chosen: Array<Uri>? = null

        // The callback stores the chosen URIs in chosen; the file-chooser params are null.
        shadowOf(activity.webView()).webChromeClient.onShowFileChooser(activity.webView(), { chosen = it }, null)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val image = Uri.parse("content://media/external/images/media/7")
        // Delivers the picker's result for that very intent, as the gallery would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))

        assertEquals(image, chosen!!.single())
    }
}
