/*
 * Shows the languages the server offers and lets the user switch to another one. onCreate binds
 * the views, pads the root by the safe insets and starts loadLanguages, which fills the adapter or
 * shows a toast. Tapping a row goes to changeLanguage. The current language just closes the
 * screen. Another language shows a progress dialog while the pack is switched, then either posts a
 * rebuild event and closes or shows a failure toast.
 */
package com.tormelin.moboshort.ui.language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.LangResourceEntity
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.setLightSystemBar
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.launch

/**
 * The app's language: the server's languages; choosing another one downloads and applies its
 * string pack (CDLanguageBizManager, which also stores the choice and tells the server the
 * account's langId), then the main screen is rebuilt in it.
 */
class LanguageActivity : BaseBizActivity(), View.OnClickListener {

    companion object {
        fun start(context: Context?) {
            context ?: return
            context.startActivity(Intent(context, LanguageActivity::class.java))
        }
    }

    private lateinit var rootView: View
    private lateinit var recyclerView: RecyclerView
    /**
     * The check mark comes from the langId that is current when the activity is created, and it is
     * not updated afterwards.
     */
    private val languageAdapter = LanguageAdapter(CDLanguageBizManager.langId)
    private val progressDialog by lazy { SimpleProgressDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        systemBar.setLightSystemBar()
        rootView = findViewById(R.id.rootView)
        // Only the top and bottom padding follow the system bars. Left and right keep their layout
        // values.
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.setPadding(rootView.paddingLeft, insets.getTopSafeInsets().top, rootView.paddingRight, insets.getBottomSafeInsets().bottom)
        }
        findViewById<View>(R.id.backBtn).setOnClickListener(this)
        // getItem gives null for a position outside the list, and such a tap is ignored.
        languageAdapter.setOnItemClickListener { _, _, position ->
            languageAdapter.getItem(position)?.let { changeLanguage(it) }
        }
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@LanguageActivity)
            adapter = languageAdapter
        }
        loadLanguages()
    }

    override fun onDestroy() {
        progressDialog.dismiss()
        // The insets listener is removed before super.onDestroy, because it captures rootView.
        rootView.removeOnApplyWindowInsetsListener()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.backBtn) finish()
    }

    private fun loadLanguages() {
        lifecycleScope.launch {
            val response = CDLanguageBizManager.getServerLanguageList()
            val languages = response.data?.langResourceList
            // A failed response or a missing list shows a toast. A successful empty list is
            // submitted and shows no rows.
            if (response.isSuccess && languages != null) {
                languageAdapter.submitList(languages)
            } else {
                // A blank server message falls back to the generic network error text.
                ToastUtil.showToast(response.message.ifBlank { getString(R.string.common_network_error) })
            }
        }
    }

    private fun changeLanguage(language: LangResourceEntity) {
        // Choosing the language already in use makes no request.
        if (language.langId == CDLanguageBizManager.langId) {
            finish()
            return
        }
        progressDialog.show()
        lifecycleScope.launch {
            val changed = CDLanguageBizManager.tryChangeLanguageResource(language)
            // The dialog is dismissed on both outcomes, before the result is handled.
            progressDialog.dismiss()
            if (changed) {
                // The event key has to match the observer's key exactly, or nothing gets rebuilt.
                LiveEventBus.get<Unit>("rebuildMainActivity").post(Unit)
                finish()
            } else {
                // The screen stays open so the user can pick again.
                ToastUtil.showToast(R.string.language_change_failed)
            }
        }
    }
}
