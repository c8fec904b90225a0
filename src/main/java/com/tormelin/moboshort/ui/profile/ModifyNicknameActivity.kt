/*
 * Lets the signed-in user edit their nickname. setupViews fills the field from the account's user
 * info and attaches a text watcher that keeps a length counter and the confirm button's enabled
 * state in step with the text. Confirm shows a progress dialog and hands the text to the view
 * model. observeData closes the dialog when a result arrives, shows any message, and finishes on
 * success. setupViews must run before observeData because the observer and onDestroy use the
 * dialog it creates.
 */
package com.tormelin.moboshort.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.util.CommonUtil
import com.tormelin.moboshort.core.util.ToastUtil
import com.tormelin.moboshort.setLightSystemBar

class ModifyNicknameActivity : BaseBizActivity(), View.OnClickListener {

    private val viewModel: ProfileViewModel by lazy {
        getViewModel(ProfileViewModel::class.java)
    }

    private lateinit var progressDialog: SimpleProgressDialog
    private lateinit var rootView: View
    private lateinit var lengthHintView: TextView
    private lateinit var nicknameView: EditText
    private lateinit var backBtn: View
    private lateinit var clearBtn: View
    private lateinit var confirmBtn: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_nickname)
        getSystemBar().setLightSystemBar()
        setupViews()
        observeData()
    }

    /**
     * Dismisses the dialog in case no result ever arrived, and removes the insets listener
     * attached in setupViews.
     */
    override fun onDestroy() {
        progressDialog.dismiss()
        rootView.removeOnApplyWindowInsetsListener()
        super.onDestroy()
    }

    /**
     * The back button and a successful save both exit through here, so the keyboard is hidden on
     * each of these exits.
     */
    override fun finish() {
        CommonUtil.hideKeyboard(nicknameView)
        super.finish()
    }

    private fun setupViews() {
        val user = CDAccountManager.userInfo
        //根布局处理
        rootView = findViewById(R.id.rootView)
        // Only top and bottom padding follow the safe insets; left and right padding are kept as
        // they were.
        rootView.doOnApplyWindowInsets { insets, padding, margin ->
            val topSafeInsets = insets.getTopSafeInsets()
            val bottomSafeInsets = insets.getBottomSafeInsets()
            rootView.setPadding(rootView.paddingLeft, topSafeInsets.top, rootView.paddingRight, bottomSafeInsets.bottom)
        }
        backBtn = findViewById(R.id.backBtn)
        backBtn.setOnClickListener(this)
        confirmBtn = findViewById(R.id.confirmBtn)
        // Starts disabled; the setText call below fires afterTextChanged and enables it when the
        // current nickname is non-blank.
        confirmBtn.isEnabled = false
        confirmBtn.setOnClickListener(this)
        lengthHintView = findViewById(R.id.lengthHintView)
        // Seeds the counter, e.g. "Alex" gives "4/10"; onTextChanged rewrites it once setText
        // runs.
        lengthHintView.text = "${user.nickname.length}/10"
        nicknameView = findViewById(R.id.nicknameView)
        nicknameView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                lengthHintView.text = "${s.length}/10"
            }

            override fun afterTextChanged(s: Editable) {
                // Whitespace-only text such as "   " counts as blank and keeps confirm disabled.
                confirmBtn.isEnabled = !s.isBlank()
            }
        })
        nicknameView.setOnFocusChangeListener { view, focus ->
            if (focus) {
                nicknameView.setSelection(nicknameView.length())
            }
        }
        // Runs after the watcher is attached so the counter and button reflect the loaded
        // nickname.
        nicknameView.setText(user.nickname)
        clearBtn = findViewById(R.id.clearBtn)
        clearBtn.setOnClickListener(this)

        this.progressDialog = SimpleProgressDialog(this)
    }

    private fun observeData() {
        viewModel.nicknameResult.observe(this) {
            progressDialog.dismiss()
            // Any non-blank message is shown, whatever the result type; only Success closes the
            // screen, so after a failure the user can edit and retry.
            if (it.message.isNullOrBlank().not()) {
                ToastUtil.showToast(it.message)
            }
            if (it is ViewResult.Success) {
                finish()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backBtn -> {
                finish()
            }
            R.id.clearBtn -> {
                // Clearing goes through the watcher, giving "0/10" and a disabled confirm button.
                nicknameView.setText("")
            }
            R.id.confirmBtn -> {
                val text = nicknameView.text.toString()
                // Repeats the blank check even though afterTextChanged keeps the button disabled
                // for blank text.
                if (text.isNullOrBlank()) return
                CommonUtil.hideKeyboard(nicknameView)
                progressDialog.show()
                viewModel.updateNickname(text)
            }
        }
    }

    companion object {
        fun start(context: Context?) {
            // A null context starts nothing.
            context ?: return
            val intent = Intent(context, ModifyNicknameActivity::class.java)
            context.startActivity(intent)
        }
    }

}
