/*
 * Shows one question's answer thread and lets the user post follow-up text, ask for an expert
 * call, share a screenshot of the page and pay through PaymentDialog. onCreate reads questionId
 * from the intent, builds the views and calls loadQuestionDetail. That method fetches the detail,
 * fills the adapter and passes the call status and label to applyContactStatus. Pull-to-refresh,
 * sending a message, a contact request and a PAY_SUCCESS event all end by calling
 * loadQuestionDetail again. The activity is registered on the default EventBus from onCreate until
 * onDestroy, and showContactButton carries the last call status into onResume.
 */
package ai.fxt.app.home.question

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.dialogview.PaymentDialog
import ai.fxt.app.dialogview.SharePictureActivity
import ai.fxt.app.home.adapter.QuestionAnswerAdapter
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.network.data.QuestionAndAnswerDetailResponse
import ai.fxt.app.network.data.WechatPayResponse
import ai.fxt.app.session.UserSession

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import image.ScreenshotUtils

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

import app.info.KeyboardHelper

class QuestionListActivity : BaseActivity(), PaymentDialog.PaymentCallback {

    /**
     * Created in initRecyclerView. It stays null before that, which is why callers go through ?.
     * or a null check.
     */
    var adapter: QuestionAnswerAdapter? = null
        private set
    /**
     * Read from the "questionId" intent extra. If it is empty, loadQuestionDetail and the contact
     * button do nothing, while the send paths assert it is non-null with !!.
     */
    private var questionId: String? = null
    /**
     * Written only by applyContactStatus (true for status 1 or 2). onResume reads it to bring back
     * the contact button that the share flow hides.
     */
    private var showContactButton: Boolean = false

    override fun getPageName(): String? = getString(R.string.pageNameQuestionDetail)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)
        setupToolbar()
        title = "提问详情"
        questionId = intent.getStringExtra("questionId")
        // Must run before loadQuestionDetail, because it registers for the payment and message
        // events handled by payStatus.
        initCustomerServiceView()
        // The adapter must exist before the first load so the response callback has somewhere to
        // put the answers.
        initRecyclerView()
        initListeners()
        loadQuestionDetail()
    }

    private fun initCustomerServiceView() {
        val txtCustomer = findViewById<TextView>(R.id.txt_customer_services)
        txtCustomer.visibility = View.GONE

        EventBus.getDefault().register(this)

    }

    override fun onResume() {
        super.onResume()
        // Undoes the share screen layout from the customer-service click: it hides the QR code in
        // the list and the QR panel, then restores the contact button and label according to the
        // last loaded state.
        if (adapter != null) {
            adapter!!.setQrcodeVisible(false)
        }
        val layout = findViewById<LinearLayout>(R.id.lyQrcode)
        if (layout != null) {
            layout.visibility = View.GONE
        }
        if (showContactButton) {
            val btnContact = findViewById<Button>(R.id.btnContact)
            btnContact.visibility = View.VISIBLE
        }
        // The share hides a non-empty label too.
        val txtLabel = findViewById<TextView>(R.id.txtLabel)
        if (txtLabel != null && !isEmptyText(txtLabel.text.toString())) {
            txtLabel.visibility = View.VISIBLE
        }
    }

    private fun initRecyclerView() {
        adapter = QuestionAnswerAdapter()
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.questionList).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.questionList).adapter = adapter
        // Scrolling is left to the surrounding NestedScrollView, which is also the view captured
        // for sharing.
        findViewById<RecyclerView>(R.id.questionList).isNestedScrollingEnabled = false
    }

    private fun initListeners() {
        findViewById<SwipeRefreshLayout>(R.id.swipeView).setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(
                this,
                android.R.color.white
            )
        )
        findViewById<SwipeRefreshLayout>(R.id.swipeView).setColorSchemeColors(
            ContextCompat.getColor(
                this,
                R.color.main_blue
            )
        )
        findViewById<SwipeRefreshLayout>(R.id.swipeView).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadQuestionDetail()
            }
        })

        // Swaps the collapsed input bar for the full message panel.
        findViewById<TextView>(R.id.txtInputClick).setOnClickListener { v ->
            findViewById<LinearLayout>(R.id.bottom_txt_input).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lyInputMessage).visibility = View.VISIBLE
            // Posted so that focus is requested and the keyboard toggled only after the newly
            // visible panel has been laid out.
            findViewById<EditText>(R.id.edt_message).post(object : Runnable {
                override fun run() {
                    findViewById<EditText>(R.id.edt_message).isFocusable = true
                    findViewById<EditText>(R.id.edt_message).isFocusableInTouchMode = true
                    findViewById<EditText>(R.id.edt_message).requestFocus()
                    val inputManager =
                        findViewById<EditText>(R.id.edt_message).context.getSystemService(
                            Context.INPUT_METHOD_SERVICE
                        ) as InputMethodManager
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            })
        }

        // Collapses the panel without sending. Any typed text stays in edt_message.
        findViewById<ImageView>(R.id.inputShrink).setOnClickListener { v ->
            KeyboardHelper.hideKeyboard(this@QuestionListActivity, findViewById(R.id.inputShrink))
            findViewById<LinearLayout>(R.id.lyInputMessage).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bottom_txt_input).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btnSend).setOnClickListener { v ->
            KeyboardHelper.hideKeyboard(this@QuestionListActivity, findViewById(R.id.btnSend))
            // The text is trimmed, so input made only of whitespace counts as empty and only shows
            // a toast.
            val content = findViewById<EditText>(R.id.edt_message).text.trim().toString()

            if (isEmptyText(content)) {
                this@QuestionListActivity.toast("请输入你的问题")
            } else {
                findViewById<LinearLayout>(R.id.lyInputMessage).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bottom_txt_input).visibility = View.VISIBLE
                // The text is read again after the panel is hidden. edt_message is cleared only
                // after the send succeeds.
                val message = findViewById<EditText>(R.id.edt_message).text.trim().toString()
                sendTextMessage(message, questionId!!)
            }

        }


        // This view is hidden in initCustomerServiceView. Its listener drives the share flow: it
        // puts the page into a screenshot layout, captures it and opens the share screen.
        val txtCustomer = findViewById<TextView>(R.id.txt_customer_services)

        txtCustomer.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                // The QR code URL comes from the cached user session. A null user gives a null
                // load target URL.
                Glide.with(this@QuestionListActivity)
                    .load(UserSession.loadUser()?.qrcodeUrl)
                    .into(findViewById<ImageView>(R.id.qrCode))
                adapter?.setQrcodeVisible(true)
                findViewById<LinearLayout>(R.id.lyQrcode).visibility = View.VISIBLE
                // The contact button and label are hidden so they do not appear in the capture.
                // onResume shows them again when the user returns.
                findViewById<Button>(R.id.btnContact).visibility = View.GONE
                findViewById<TextView>(R.id.txtLabel).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lyLoading).visibility = View.VISIBLE

                // Capture the page in the background, then open the share screen
                Handler().postDelayed({
                    doAsync {
                        val bitmap =
                            ScreenshotUtils.captureScrollView(
                                findViewById<NestedScrollView>(R.id.scrollView),
                                null
                            )
                        UserSession.shareBitmap = bitmap
                        uiThread {
                            findViewById<LinearLayout>(R.id.lyLoading).visibility =
                                View.GONE
                            this@QuestionListActivity.startActivity<SharePictureActivity>()
                        }
                    }
                }, 800)
            }
        })

        // Does nothing if questionId is empty. After the call completes, the reload fetches the
        // new call status, so applyContactStatus can switch the button to its disabled status-2
        // look.
        findViewById<Button>(R.id.btnContact).setOnClickListener { view ->
            if (!isEmptyText(questionId)) {
                RestClient.get()
                    .contactExperts(questionId!!)
                    .subscribe(object : Action {
                        override fun run() {
                            this@QuestionListActivity.toast("等待专家联系您，请注意接听")
                            loadQuestionDetail()
                        }
                    }, ContactErrorHandler)
            }
        }
        // Any touch on the list hides the keyboard and collapses an open message panel. Returning
        // false leaves the event to the list, so scrolling still works.
        findViewById<RecyclerView>(R.id.questionList).setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                KeyboardHelper.hideKeyboard(this@QuestionListActivity, findViewById(R.id.questionList))
                if (findViewById<LinearLayout>(R.id.lyInputMessage).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.lyInputMessage).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bottom_txt_input).visibility = View.VISIBLE
                }
                return false
            }
        })

    }

    /**
     * Stops the refresh spinner on both success and failure. A failure changes nothing else on
     * screen.
     */
    fun loadQuestionDetail() {
        if (!isEmptyText(questionId)) {

            RestClient.get()
                .questionAndAnswerDetail(questionId!!)
                .subscribe(object :
                    Consumer<QuestionAndAnswerDetailResponse> {
                    override fun accept(questionAndAnswerDetailResponse: QuestionAndAnswerDetailResponse) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeView).isRefreshing =
                            false
                        if (questionAndAnswerDetailResponse.questionAnswers != null) {

                            // A null or empty answer list leaves the adapter's previous items in
                            // place rather than clearing them.
                            if (questionAndAnswerDetailResponse.questionAnswers!!.size > 0) {

                                adapter?.setQuestionAnswers(questionAndAnswerDetailResponse.questionAnswers!!)
                            }
                        }
                        adapter?.setCanUseCoupon(questionAndAnswerDetailResponse.canUseCoupon)
                        // Missing fields fall back to status 0 and an empty label, which hides
                        // both the contact button and the label.
                        applyContactStatus(
                            questionAndAnswerDetailResponse.phoneCallStatus ?: 0,
                            questionAndAnswerDetailResponse.label ?: ""
                        )

                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeView).isRefreshing =
                            false
                    }
                })
        }
    }

    /**
     * Sets the label and the contact button from the server's call status. Status 0 hides the
     * button. Status 1 shows an enabled blue call button. Status 2 shows a disabled grey notice
     * with no background. Any other value leaves the button's visibility, text and
     * showContactButton as they were.
     */
    private fun applyContactStatus(contactStatus: Int, label: String) {

        if (isEmptyText(label)) {
            findViewById<TextView>(R.id.txtLabel).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txtLabel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtLabel).text = label

        }
        // Re-enabled on every call, so a button disabled by an earlier status 2 becomes usable
        // again when a later response carries status 1. Only the status-2 branch disables it
        // again.
        findViewById<Button>(R.id.btnContact).isEnabled = true
        when (contactStatus) {
            0 -> {
                findViewById<Button>(R.id.btnContact).visibility = View.GONE
                showContactButton = false
            }
            1 -> {
                showContactButton = true
                findViewById<Button>(R.id.btnContact).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnContact).text = "直接与专家通话"
                findViewById<Button>(R.id.btnContact).setBackgroundResource(R.drawable.shape_login)
                findViewById<Button>(R.id.btnContact).setTextColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.white
                    )
                )

            }
            2 -> {
                showContactButton = true
                findViewById<Button>(R.id.btnContact).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnContact).isEnabled = false
                findViewById<Button>(R.id.btnContact).text = "请注意接听专家来电"
                findViewById<Button>(R.id.btnContact).setBackgroundResource(0)
                findViewById<Button>(R.id.btnContact).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.sub_text_color
                    )
                )

            }
            else -> {
            }
        }
    }

    /**
     * Passes messageId to the dialog through its arguments and shows it with the tag "pay". The
     * dialog reports back through onWechatPaid or onAlipayOrderInfo.
     */
    fun showPaymentDialog(messageId: String) {
        val newFragment = PaymentDialog()
        val transaction = supportFragmentManager?.beginTransaction()
        transaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        val args = Bundle()
        args.putString("messageId", messageId)
        newFragment.arguments = args
        newFragment.show(transaction, "pay")
    }

    /**
     * Called with typed text from the send button and with the object carried by a
     * SEND_MESSAGE_WITH_PARENTID event. Only QuavoRiaThrowable failures are shown; others are
     * ignored.
     */
    private fun sendTextMessage(text: String, questionId: String) {
        // On success the thread is reloaded and the input is cleared. On a QuavoRiaThrowable the
        // server's msg is shown as a toast, and the typed text is kept.
        RestClient.get()
            .sendTextMessageToFxt(text, questionId)
            .subscribe(object : Action {
                override fun run() {
                    loadQuestionDetail()
                    findViewById<EditText>(R.id.edt_message).setText("")
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    if (throwable is QuavoRiaThrowable) {
                        this@QuestionListActivity.toast(throwable.msg)
                    }
                }
            })

    }

    /**
     * Forwards each field of the payment response, unchanged and in this order, to sendWeChatPay.
     */
    override fun onWechatPaid(it: WechatPayResponse) {
        sendWeChatPay(it.appId, it.partnerId, it.prepayId, it.packageInfo, it.nonceStr, it.timestamp, it.sign)
    }

    /**
     * The order string from the dialog goes straight to payAlipay.
     */
    override fun onAlipayOrderInfo(orderInfo: String) {
        payAlipay(orderInfo)
    }

    /**
     * Delivered on the main thread, so the view updates in the called methods are made on the UI
     * thread. Update types other than the two below are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun payStatus(rxBusUpdateResult: RxBusUpdateResult) {
        if (rxBusUpdateResult.updateType == RxBusUpdateResult.PAY_SUCCESS) {
            loadQuestionDetail()
        } else if (rxBusUpdateResult.updateType == RxBusUpdateResult.SEND_MESSAGE_WITH_PARENTID) {
            // For SEND_MESSAGE_WITH_PARENTID, obj is cast to String, so a non-String payload
            // throws here.
            val text = rxBusUpdateResult.obj as String
            sendTextMessage(text, questionId!!)
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in initCustomerServiceView, so the destroyed activity stops
        // receiving events.
        EventBus.getDefault().unregister(this)
    }
}
