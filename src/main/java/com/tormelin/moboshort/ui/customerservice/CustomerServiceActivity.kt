/*
 * Shows one customer-service chat thread and lets the user send text and images into it. onCreate
 * reads the thread id and title from the intent, then builds the views before it starts observing,
 * because the observers use the adapter helper and the RecyclerView that initViews sets up.
 * CustomerServiceViewModel feeds the list through LiveData: history pages are appended, sent
 * messages are inserted at position 0, and status updates are matched by localMsgId. Incoming
 * messages arrive through the CDCustomService listener, which is registered while observing and
 * removed in onDestroy.
 */
package com.tormelin.moboshort.ui.customerservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.leading.LeadingLoadStateAdapter
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.getBottomSafeInsets
import com.tormelin.component.systembar.getTopSafeInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.BaseBizActivity
import com.tormelin.moboshort.core.ui.SimpleProgressDialog
import com.tormelin.moboshort.core.util.CommonUtil
import com.tormelin.moboshort.setLightSystemBar
import com.tormelin.moboshort.reloadTrailingLoadState
import com.tormelin.moboshort.showLoadMoreComplete
import com.tormelin.moboshort.showNoMoreData
import com.tormelin.moboshort.ui.common.CommonRVUpLoadMoreAdapter
import com.tormelin.moboshort.ui.customerservice.db.CDCustomService
import com.tormelin.moboshort.ui.customerservice.db.ChatMessageDb
import com.tormelin.moboshort.ui.web.CDWebViewActivity
import com.tormelin.moboshort.util.NdActionBizUtil

class CustomerServiceActivity : BaseBizActivity(), View.OnClickListener, CDCustomService.Listener {

    private var threadId: String = ""

    private var title: String = ""

    private var rootView: View? = null

    private var titleView: TextView? = null

    private var backBtn: View? = null

    private var recyclerView: RecyclerView? = null

    private var pickerImageBtn: View? = null

    private var inputView: EditText? = null

    private var sendBtn: View? = null

    /**
     * Created on first access, which happens in initViews after onCreate has set threadId, so the
     * adapter receives the real thread id.
     */
    private val chatAdapter = lazy {
        ChatMessageAdapter(threadId)
    }

    val chatAdapterValue: ChatMessageAdapter
        get() = chatAdapter.value

    private val viewModel = lazy {
        getViewModel(CustomerServiceViewModel::class.java)
    }

    val viewModelValue: CustomerServiceViewModel
        get() = viewModel.value

    private val progressDialog = lazy {
        SimpleProgressDialog(this)
    }

    private val progressDialogValue: SimpleProgressDialog
        get() = progressDialog.value

    /**
     * Stays true until the first text or image is sent from this screen; it is passed to the view
     * model and then cleared.
     */
    private var isFirstMessage = true

    private fun observeViewModel() {
        viewModelValue.messagesLiveData.observe(this) {
            // An empty page means history is exhausted, so the helper shows no-more-data and
            // checkLoadMore decides whether a placeholder row is needed.
            if (it.isNullOrEmpty()) {
                adapterHelper?.let { helper ->
                    helper.showNoMoreData()
                }
                checkLoadMore()
                return@observe
            }
            // Later pages are appended after the loaded items; the first page replaces the list.
            // The first call uses offset 0, and later calls use the current item count.
            if (chatAdapterValue.itemCount > 0) {
                chatAdapterValue.addAll(it)
            } else {
                chatAdapterValue.submitList(it)
            }
            adapterHelper?.let { helper ->
                helper.showLoadMoreComplete()
            }
        }
        viewModelValue.newMessageLiveData.observe(this) {
            // Dismisses the dialog that was shown while an image was being sent. Because the
            // layout is reversed, index 0 is the newest message at the bottom.
            progressDialogValue.dismiss()
            chatAdapterValue.add(0, it)
            recyclerView?.scrollToPosition(0)
        }
        viewModelValue.messageUpdateLiveData.observe(this) {
            // Finds the local copy by localMsgId. If the message is not in the loaded list, the
            // update is dropped.
            val threadIndex = chatAdapterValue.items.indexOfFirst { itemIt ->
                itemIt.localMsgId == it.localMsgId
            }
            if (threadIndex < 0) {
                return@observe
            }
            // Copies only the send state and the picture URLs into the existing item, then redraws
            // that row with a false payload.
            chatAdapterValue.getItem(threadIndex)?.apply {
                sendStateValue = it.sendStateValue
                bigPicUrl = it.bigPicUrl
                thumbnail = it.thumbnail
                chatAdapterValue.notifyItemChanged(threadIndex, false)
            }
        }
        CDCustomService.addListener(this)
        viewModelValue.loadMessages(threadId, 0)
    }

    private fun initViews() {
        rootView = findViewById(R.id.rootView)
        titleView = findViewById(R.id.titleView)
        titleView?.text = title

        backBtn = findViewById(R.id.backBtn)
        backBtn?.setOnClickListener(this)

        recyclerView = findViewById(R.id.recyclerView)
        sendBtn = findViewById(R.id.sendBtn)
        sendBtn?.setOnClickListener(this)

        inputView = findViewById(R.id.inputView)
        pickerImageBtn = findViewById(R.id.pickerImageBtn)
        pickerImageBtn?.setOnClickListener(this)

        // Pads the root with the top and bottom safe insets, and keeps the current left and right
        // padding.
        rootView?.doOnApplyWindowInsets { windowInsets, initialPadding, initialMargin ->
            val view = rootView ?: return@doOnApplyWindowInsets
            val topSafeInsets = windowInsets.getTopSafeInsets()
            val bottomSafeInsets = windowInsets.getBottomSafeInsets()
            view.setPadding(view.paddingLeft, topSafeInsets.top, view.paddingRight, bottomSafeInsets.bottom)
        }

        chatAdapterValue.addOnItemChildClickListener(R.id.failedBtn) { adapter, view, position ->
            val item = chatAdapterValue.getItem(position) ?: return@addOnItemChildClickListener
            // Resets the send state to 0 before resending, so the row no longer shows its failed
            // state when it is redrawn.
            item.sendStateValue = 0
            viewModelValue.resendMessage(contentResolver, item)
            chatAdapterValue.notifyItemChanged(position, false)
        }
        chatAdapterValue.listener = object : ChatMessageAdapter.Listener {
            override fun onLinkClick(link: String) {
                // Only ndaction links that end in ")" and http or https links are handled; any
                // other link is ignored.
                if (link.startsWith("ndaction:") && link.endsWith(")")) {
                    NdActionBizUtil.handleNdAction(this@CustomerServiceActivity, link)
                } else if (link.startsWith("https://") || link.startsWith("http://")) {
                    CDWebViewActivity.startWebView(this@CustomerServiceActivity, link)
                }
            }

        }
        chatAdapterValue.addOnItemChildClickListener(R.id.imageView) { adapter, view, position ->
            val item = chatAdapterValue.getItem(position) ?: return@addOnItemChildClickListener
            // Uses the large picture URL, or the local picture when that URL is null or blank, for
            // example before an upload finishes.
            var url = item.bigPicUrl
            if (url.isNullOrBlank()) {
                url = item.localPicUrl
            }
            LargeImageActivity.start(this, url)
        }
        
        val leadingLoad = CommonRVUpLoadMoreAdapter()
        leadingLoad.setOnLeadingListener(object : LeadingLoadStateAdapter.OnLeadingListener {
            override fun onLoad() {
                // Uses the number of loaded messages as the offset. With 20 items loaded, this
                // requests loadMessages(threadId, 20).
                viewModelValue.loadMessages(threadId, chatAdapterValue.itemCount)
            }
        })
        adapterHelper = QuickAdapterHelper.Builder(chatAdapterValue)
            .setLeadingLoadStateAdapter(leadingLoad)
            .build().apply {
                // The empty adapter sits after the chat items, and checkLoadMore submits a
                // placeholder row into it.
                addAfterAdapter(emptyAdapter)
                reloadTrailingLoadState()
            }
        // reverseLayout is true, so position 0 is drawn at the bottom and newer messages are
        // inserted at index 0.
        recyclerView?.setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, true))
        recyclerView?.adapter = adapterHelper?.adapter

        chatAdapterValue.isStateViewEnable = true
    }

    /**
     * Keeps only messages for this thread and prepends them as the newest items; batches with no
     * match leave the list unchanged.
     */
    override fun onNewMessages(messageList: MutableList<ChatMessageDb>) {
        var findList = messageList.filter { itIt->
            itIt.threadId == threadId
        }
        if (findList.isNullOrEmpty()) {
            return
        }
        chatAdapterValue.addAll(0, findList)
    }

    override fun finish() {
        // Hides the soft keyboard before the activity closes.
        inputView?.let {
            CommonUtil.hideKeyboard(it)
        }
        super.finish()
    }

    /**
     * Stays null until initViews builds it, which is why the observers access it with ?.let.
     */
    private var adapterHelper: QuickAdapterHelper? = null
    fun checkLoadMore() {
        //列表未占满一屏时不处理，否则向 emptyAdapter 提交一个占位项
        recyclerView?.post {
            try {
                recyclerView?.adapter ?: return@post
                val manager = recyclerView?.layoutManager as LinearLayoutManager?
                if (manager == null) {
                    return@post
                }
                manager?.apply {
                    // Adding 1 turns the last position into a count. With 5 rows all visible, the
                    // last position is 4, so the value is 5, which equals itemCount; the first
                    // visible position is 0, so no placeholder is added. The count is taken from
                    // the combined helper adapter.
                    val lastCompletelyVisibleItemPosition = findLastCompletelyVisibleItemPosition() + 1
                    if (lastCompletelyVisibleItemPosition == recyclerView?.adapter?.itemCount) {
                        val firstCompletelyVisibleItemPosition = findFirstCompletelyVisibleItemPosition()
                        if (firstCompletelyVisibleItemPosition == 0) {
                            return@post
                        }
                    }
                    // Otherwise a single Unit item is shown in the empty adapter.
                    emptyAdapter.submitList(arrayListOf(Unit))
                }
            } catch (exception: Throwable) {
            }
        }
    }

    /**
     * Property initializers run during construction, so this adapter already exists when initViews
     * passes it to the helper.
     */
    private val emptyAdapter = EmptyAdapter()

    fun pickImage() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            // Request code 12 is the code that onActivityResult checks for.
            startActivityForResult(intent, 12)
        } catch (exception: Exception) {

        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backBtn -> finish()
            R.id.pickerImageBtn -> pickImage()
            R.id.sendBtn -> {
                // Blank input is ignored. The text is read into a String before the field is
                // cleared.
                if (inputView?.text.isNullOrBlank()) {
                    return
                }
                val content = inputView?.text.toString()
                inputView?.text?.clear()
                viewModelValue.sendText(
                    content, threadId, isFirstMessage
                )
                isFirstMessage = false
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // Acts only on an OK result for request 12 that carries an image URI; the progress
            // dialog stays open until newMessageLiveData emits.
            if (resultCode == Activity.RESULT_OK && requestCode == 12) {
                if (null != data && null != data.data) {
                    progressDialogValue.show()
                    viewModelValue.sendImage(
                        contentResolver, data.data, threadId,
                        isFirstMessage
                    )
                    isFirstMessage = false
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras become empty strings.
        threadId = intent.getStringExtra("threadId") ?: ""
        title = intent.getStringExtra("title") ?: ""
        if (threadId.isNullOrBlank()) {
            finish()
        }
        setContentView(R.layout.activity_customer_service)
        systemBar.setLightSystemBar()

        initViews()
        observeViewModel()

        // Set to true while this screen exists and reset to false in onDestroy.
        CDCustomService.setInCustomerView(true)
    }

    override fun onDestroy() {
        CDCustomService.removeListener(this)
        CDCustomService.setInCustomerView(false)
        rootView?.removeOnApplyWindowInsetsListener()
        super.onDestroy()
    }

    companion object {

        /**
         * Returns without starting anything when the context is null, the thread id is blank, or
         * the account user info is not valid.
         */
        fun start(context: Context?, threadId: String, title: String) {
            if (context == null
                || threadId.isNullOrBlank()
                || !CDAccountManager.userInfo.isValid()
            ) {
                return
            }
            context.startActivity(Intent(context, CustomerServiceActivity::class.java).apply {
                putExtra("threadId", threadId)
                putExtra("title", title)
            })
        }
    }

}
