/*
 * Shows an agreement screen with a back button and two buttons that open the service agreement and
 * privacy policy in a web view. All three buttons share the single onClick handler, which either
 * finishes the activity or passes a URL from AppBizUtil to CDWebViewActivity. The root view's top
 * and bottom padding follow the system safe-area insets. That insets listener is registered in
 * initViews and removed in onDestroy, and initViews must run after setContentView so its view
 * lookups succeed.
 */
package com.tormelin.moboshort.ui.agreement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.ui.web.CDWebViewActivity
import com.tormelin.moboshort.util.AppBizUtil
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class AgreementActivity : BaseBizActivity(), View.OnClickListener {
    companion object {
        fun start(context: Context?) {
            // A null context returns silently without starting anything.
            if (context == null) return
            context.startActivity(Intent(context, AgreementActivity::class.java))
        }


        private fun applySafeAreaPadding(
            activity: AgreementActivity,
            compat: WindowInsetsCompat,
            padding: InitialPadding,
            margin: InitialMargin,
        ) {
            // Only top and bottom change; updatePadding keeps the current left and right padding.
            activity.rootView.updatePadding(
                top = compat.getTopSafeInsets().top,
                bottom = compat.getBottomSafeInsets().bottom
            )
        }
    }

    lateinit var privacyPolicyBtn: View
    lateinit var serviceAgreementBtn: View
    lateinit var backBtn: View

    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, since findViewById searches this content.
        setContentView(R.layout.activity_agreement)
        systemBar.setLightSystemBar()
        initViews()
    }

    private fun initViews() {
        rootView = findViewById(R.id.rootView)

        backBtn = findViewById(R.id.backBtn)
        backBtn.setOnClickListener(this)

        serviceAgreementBtn = findViewById(R.id.serviceAgreementBtn)
        serviceAgreementBtn.setOnClickListener(this)

        privacyPolicyBtn = findViewById(R.id.privacyPolicyBtn)
        privacyPolicyBtn.setOnClickListener(this)

        // The callback runs each time insets are dispatched, so the padding is recomputed on every
        // insets change.
        rootView.doOnApplyWindowInsets { compat, padding, margin ->
            applySafeAreaPadding(this, compat, padding, margin)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the registration from initViews, using the lateinit rootView assigned there.
        rootView.removeOnApplyWindowInsetsListener()
    }

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backBtn -> {
                finish()
            }

            R.id.serviceAgreementBtn -> {
                // This activity stays on the back stack beneath the web view.
                CDWebViewActivity.startWebView(this@AgreementActivity, AppBizUtil.serviceAgreementUrl())
            }

            R.id.privacyPolicyBtn -> {
                CDWebViewActivity.startWebView(this@AgreementActivity, AppBizUtil.privacyPolicyUrl())
            }

            else -> {
            }
        }
        // This runs after every branch, including a null view or an unmatched id.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
