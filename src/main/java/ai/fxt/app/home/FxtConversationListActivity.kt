/*
 * Runs the app's main chat screen: it lists stored ChatMessage rows from Realm in a RecyclerView,
 * lets the user send typed text or preset questions to the server, and pulls new messages page by
 * page into Realm. onCreate registers the activity on ActivityStack and EventBus, opens the one
 * Realm instance that the adapter and pullChats share, sets up push (Huawei HMS on EMUI ROMs,
 * Xiaomi otherwise) and opens the LeanCloud IM connection, and onDestroy releases these again. The
 * first window focus shows a full-screen loading popup and starts pullChats(null), which keeps
 * requesting pages until an empty one arrives. RxBusUpdateResult events from EventBus drive a
 * logout, a purchase prompt, or a message ack followed by a list refresh.
 */
package ai.fxt.app.home

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.session.UserSession
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.database.model.ChatMessage
import ai.fxt.app.dialogview.PromotionsDialog
import ai.fxt.app.dialogview.SharedRiskActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.network.data.ShareCodeResponse
import ai.fxt.app.user.LoginActivity
import ai.fxt.app.user.MineActivity
import ai.fxt.app.user.RegisterActivity
import ai.fxt.app.user.WebViewActivity
import app.info.AppInfo
import app.info.KeyboardHelper
import app.utils.ActivityStack
import app.utils.HuaweiRomChecker
import app.utils.AppUtils
import app.utils.PrefsStore

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import android.widget.Toast

import com.alibaba.idst.nls.NlsClient
import com.alibaba.idst.nls.NlsListener
import com.alibaba.idst.nls.StageListener
import com.avos.avoscloud.im.v2.AVIMClient
import com.avos.avoscloud.im.v2.AVIMException
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.api.HuaweiApiClient
import com.huawei.hms.support.api.push.HuaweiPush
import com.mylhyl.acp.Acp
import com.mylhyl.acp.AcpListener
import com.mylhyl.acp.AcpOptions
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.market.sdk.XiaomiUpdateAgent

import io.realm.Realm
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_conversation.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

import rx.Subscription

import kotlin.properties.Delegates

class FxtConversationListActivity : BaseActivity() {

    private val realtimeAppId = "YOUR_NLS_APP_ID"

    private var accessKeySecret = "YOUR_ACCESS_KEY_SECRET"

    private var accessKeyId = "YOUR_ACCESS_KEY_ID"

    /**
     * Assigned in setupConversationList during onCreate, and reading it earlier throws because
     * Delegates.notNull has no default. The adapter's query, the writes in pullChats and the close
     * in onDestroy all use this single instance.
     */
    var realm: Realm by Delegates.notNull()


    /**
     * Request code passed to resolveError and matched again in onActivityResult.
     */
    private val huaweiResolveRequestCode = 10000

    /**
     * Extra key read from the resolveError result intent. A missing extra reads as the default 0,
     * which onActivityResult handles the same way as a resolved error.
     */
    private val resultKey = "intent.extra.RESULT"

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * only shows the toast.
     */
    private var backPressedTime: Long = 0

    private var btnState: Boolean = false

    // 阿里云人声识别client
    private var client: NlsClient? = null

    private var recognizing: Boolean = false

    /**
     * Holds only the most recent pullChats request, since each page replaces it; onDestroy
     * unsubscribes just that one.
     */
    private var subscription: Subscription? = null

    /**
     * Full-screen popup shown during the first pull. It is dismissed when pullChats reaches an
     * empty page or gets an error.
     */
    private var loadingWindow: PopupWindow? = null

    /**
     * Set on the first window focus, so the loading popup and the initial pull run once per
     * activity instance and not on each later focus gain.
     */
    private var isShowPopWindow = false

    /**
     * Reread from PrefsStore in each onResume. It decides whether txt_menu loads a share code or
     * opens the VIP intro page.
     */
    private var isVIP = false

    /**
     * Filled by loadShareCodeAsync before storage permission is requested, then serialized to JSON
     * for SharedRiskActivity.
     */
    var shareCode: ShareCodeResponse? = null

    /**
     * Built only on EMUI ROMs and null otherwise, so the ?. calls in onDestroy and
     * onActivityResult skip it there.
     */
    private var mHuaweiApiClient: HuaweiApiClient? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any synthetic view access in the setup calls below.
        setContentView(R.layout.activity_conversation)
        // Paired with ActivityStack.remove in onDestroy; finishAll in logout relies on this
        // registration.
        ActivityStack.pushActivity(this)
        //渠道第一次打开记录
        val key = "fxt" + AppInfo.getChannel(this)
        // Stores true under "fxt" plus the channel name, so a channel of "abc" writes the key
        // "fxtabc". The flag is written on every creation, not only the first one.
        PrefsStore.putBoolean(this, key, true)


        // Asks for READ_PHONE_STATE. The Xiaomi update check runs only after this permission is
        // granted.
        requestPhonePermission()

        initPush()
        // Creates realm and adapter, which every later realm or adapter use in this class depends
        // on. It also registers this activity with EventBus.
        setupConversationList()

        setupClickListeners()

        openImConnection()
        // The popup is only built here. It is shown in onWindowFocusChanged, where the anchor
        // view_top is attached.
        initLoadingWindow()

    }

    private fun setupConversationList() {
        // Registered here and unregistered in onDestroy. logOutMsg receives events between those
        // two points.
        EventBus.getDefault().register(this)
        //功能介绍
        val isShowMask = PrefsStore.getBoolean(this, "SHOWMASK", false)
        // SHOWMASK becomes true once the user taps the mask, so the intro overlay appears on each
        // launch until it is dismissed once.
        if (isShowMask) {
            ly_mask.visibility = View.GONE
        } else {
            ly_mask.visibility = View.VISIBLE
        }
        val firstLoginShared = PrefsStore.getBoolean(this, PrefsStore.firstLoginKey, false)
        val isMember = PrefsStore.getBoolean(this, PrefsStore.memberKey, false)

        // The promotions dialog opens on every creation while both flags are false, for example
        // for a non-member whose first-login share flag was never set.
        if (!firstLoginShared && !isMember) {
            showPromotionsDialog()
        }

        realm = Realm.getDefaultInstance()
        // Live Realm results over all ChatMessage rows, oldest first. Rows upserted by pullChats
        // show up in these results without a new query, and the list redraws on
        // notifyDataSetChanged.
        val realmResults = realm.where(ChatMessage::class.java)
                .sort("createDate", Sort.ASCENDING)
                .findAll()
        val mLayoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = mLayoutManager
        recycler_view.isNestedScrollingEnabled = false
        adapter = ChatAdapter(this, realmResults)
        recycler_view.adapter = adapter
        // itemCount - 1 is the index of the newest row, so 20 rows scroll to position 19.
        recycler_view.scrollToPosition((adapter.itemCount) - 1)

    }

    // refresh user info, then show name, avatar and VIP state
    override fun onResume() {
        super.onResume()
        // The name and avatar below are read from the stored user right away and do not wait for
        // this request's reply.
        refreshUserInfo()
        val realName = UserSession.loadUser()?.realName
        // Shows the real name when it is present and otherwise falls back to the phone number.
        if (isEmptyText(realName)) {
            txt_phone.text = UserSession.loadUser()?.phoneNumber
        } else {
            txt_phone.text = UserSession.loadUser()?.realName
        }
        Glide.with(this)
                .load(UserSession.loadUser()?.avatarUrl)
                .apply(AppUtils.createAvatarOptions(this))
                .into(img_head)
        // VIP users get the red-packet icon with no text. Others get blue "成为VIP" text and no
        // background.
        isVIP = PrefsStore.getBoolean(this, PrefsStore.memberKey, false)
        if (isVIP) {
            txt_menu.text = ""
            txt_menu.setBackgroundResource(R.drawable.icon_redpackets)
        } else {
            txt_menu.setBackgroundResource(0)
            txt_menu.text = "成为VIP"
            txt_menu.setTextColor(ContextCompat.getColor(this@FxtConversationListActivity, R.color.main_blue))
        }
    }


    /**
     * Set in setupConversationList. The layout listener, clearInputAndScroll and logOutMsg all
     * refresh the list and scroll it through this adapter.
     */
    private var adapter: ChatAdapter by Delegates.notNull()


    private fun setupClickListeners() {
        ly_mask.setOnClickListener {
            // Saves SHOWMASK so the overlay stays hidden on later launches.
            PrefsStore.putBoolean(this@FxtConversationListActivity, "SHOWMASK", true)
            ly_mask.visibility = View.GONE
        }
        btn_show_voice.setOnClickListener {
        }

        btn_show_keyboard.setOnClickListener {
            // Switches back to the text input row and hides the voice row.
            bottom_txt_input.visibility = View.VISIBLE
            bottom_voice_input.visibility = View.GONE
            KeyboardHelper.hideKeyboard(this@FxtConversationListActivity, btn_show_voice)
        }
        // 显示底部输入框已经菜单栏
        img_show_menu_text.setOnClickListener {
            KeyboardHelper.hideKeyboard(this@FxtConversationListActivity, img_show_menu_text)
            // The same button sends when the box holds text and opens the menu when the box is
            // empty. The TextWatcher below keeps hasInput and the icon in step with the box.
            if (hasInput) {
                // Leading and trailing spaces are trimmed, so input made only of spaces shows the
                // prompt toast instead of sending.
                val content = edt_message.text.trim().toString()
                if (isEmptyText(content)) {
                    toast("请输入你的问题")
                } else {
                    sendTextMessage(content)
                }

            } else {
                showMenu()
            }
        }
        // 显示底部菜单栏
        img_show_menu_voice.setOnClickListener {
            showMenu()
        }
        // 关闭菜单栏
        img_close.setOnClickListener {
            hideMenu()
        }
        img_head.setOnClickListener {
            hideKeyboardAndMenu()
            startActivity<MineActivity>()
        }

        // Returns false so the IME action still gets its default handling. Here the send action is
        // only logged and nothing is sent.
        edt_message.setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_SEND) {
                Log.i("-SEND--", "发送操作执行")
            }
            false
        }
        edt_message.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Swaps the icon between menu and send, so the button shows which branch its click
                // handler will take.
                hasInput = if (isEmptyText(editable.toString())) {
                    img_show_menu_text.setImageResource(R.drawable.icon_menu)
                    false
                } else {
                    img_show_menu_text.setImageResource(R.drawable.icon_send_text)
                    true
                }
            }
        })
        txt_menu.setOnClickListener {
            KeyboardHelper.hideKeyboard(this@FxtConversationListActivity, txt_menu)
            if (isVIP) {
                // Fetches the share code. Storage permission is requested next, and
                // SharedRiskActivity opens only if it is granted.
                loadShareCodeAsync()
            } else {
                //成为VIP
                startActivity<WebViewActivity>("url" to resources.getString(R.string.introPage_url))
            }

        }
        recycler_view.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
            override fun onLayoutChange(p0: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // A smaller bottom than before means the list shrank, for example when the soft
                // keyboard opens. After 100 ms the list refreshes and scrolls so the newest
                // message stays in view.
                if (bottom < oldBottom) {
                    recycler_view.postDelayed({
                        adapter.notifyDataSetChanged()
                        recycler_view.scrollToPosition((adapter.itemCount) - 1)
                    }, 100)
                }
            }
        })
        recycler_view.setOnTouchListener { v, event ->
            hideKeyboardAndMenu()
            // Returning false lets the list still handle the touch and scroll.
            false
        }
        // 功能键点击事件----问问题
        txt_ask.setOnClickListener {
            hideKeyboardAndMenu()
            // The preset buttons send fixed text through the same path as typed messages.
            sendTextMessage("我想问问题")
        }
        // 功能键点击事件----找律师
        txt_find_lawyer.setOnClickListener {
            hideKeyboardAndMenu()
            sendTextMessage("我想找律师")
        }
        // 功能键点击事件----看订单
        txt_order.setOnClickListener {
            hideKeyboardAndMenu()
            sendTextMessage("我想看订单")

        }
    }

    /**
     * Shared by the typed send and the three preset menu buttons.
     */
    private fun sendTextMessage(msg: String) {
        RestClient.get()
                .sendTextMessageToFxt(msg)
                .subscribe({
                    // 发送回调成功
                    clearInputAndScroll()

                }, { error ->
                    if (error is QuavoRiaThrowable) {
                        toast(error.msg)
                    }
                })
        // Clears the box right away without waiting for the server. The success callback clears
        // and scrolls again once the reply has arrived. Errors other than QuavoRiaThrowable are
        // dropped without a message.
        clearInputAndScroll()
    }

    /**
     * True while edt_message holds non-empty text. Only the TextWatcher writes it.
     */
    private var hasInput = false
    private fun hideKeyboardAndMenu() {
        KeyboardHelper.hideKeyboard(this@FxtConversationListActivity, edt_message)
        // Hides the menu only when it is visible, so the out animation is not played on a menu
        // that is already gone.
        if (bottom_menu.visibility == View.VISIBLE) {
            hideMenu()
        }
    }

    private fun clearInputAndScroll() {
        edt_message.setText("")
        // Runs 500 ms later on the list's message queue. Each call posts its own refresh, so the
        // two calls from sendTextMessage lead to two refreshes.
        recycler_view.postDelayed({
            adapter.notifyDataSetChanged()
            recycler_view.scrollToPosition((adapter.itemCount) - 1)
        }, 500)
    }

    /**
     * For status 0, the "result" field parsed from asr_out is logged. Statuses 1, 2 and 4 show the
     * same toast, and other statuses do nothing. Every call clears recognizing.
     */
    private val nlsListener = object : NlsListener() {
        override fun onRecognizingResult(status: Int, result: NlsListener.RecognizedResult?) {

            when (status) {
                0 -> Log.d("asr--->",
                        "callback onRecognizResult " + JSONObject(result?.asr_out).getString("result"))
                1 -> {
                    Toast.makeText(this@FxtConversationListActivity, "未识别", Toast.LENGTH_LONG).show()
                }
                2 -> {
                    Toast.makeText(this@FxtConversationListActivity, "未识别", Toast.LENGTH_LONG).show()
                }
                4 -> {
                    Toast.makeText(this@FxtConversationListActivity, "未识别", Toast.LENGTH_LONG).show()
                }
            }
            recognizing = false
        }

    }

    private val stageListener = object : StageListener() {
        override fun onStartRecognizing(client: NlsClient?) {
            super.onStartRecognizing(client)
        }

        override fun onStopRecording(client: NlsClient?) {
            super.onStopRecording(client)
        }

        override fun onStartRecording(client: NlsClient?) {
            super.onStartRecording(client)
        }

        override fun onStopRecognizing(client: NlsClient?) {
            super.onStopRecognizing(client)
            if (this@FxtConversationListActivity.client?.`object` != null) {
            }
        }
    }

    /**
     * The popup gets no anchor here. Its MATCH_PARENT size fills the screen once
     * showAsDropDown(view_top) shows it.
     */
    private fun initLoadingWindow() {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.loading_pop, null)
        loadingWindow = PopupWindow(this)
        loadingWindow?.contentView = view
        loadingWindow?.width = ViewGroup.LayoutParams.MATCH_PARENT
        loadingWindow?.height = ViewGroup.LayoutParams.MATCH_PARENT
    }

    private fun requestStoragePermission() {
        Acp
                .getInstance(this)
                .request(AcpOptions.Builder()
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).build(),
                        object : AcpListener {
                            override fun onGranted() {
                                // shareCode is passed as JSON, so SharedRiskActivity gets the
                                // response that loadShareCodeAsync stored.
                                startActivity<SharedRiskActivity>("info" to Gson().toJson(shareCode))
                            }

                            override fun onDenied(permissions: List<String>) {
                                Toast.makeText(this@FxtConversationListActivity, permissions.toString() + "权限拒绝", Toast.LENGTH_SHORT).show()
                            }
                        })
    }

    private fun showPromotionsDialog() {
        val dialog = PromotionsDialog()
        val ft = supportFragmentManager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // Shows the dialog through a fragment transaction with a fade transition, under the tag
        // "sp".
        dialog.show(ft, "sp")
    }

    private fun showMenu() {
        KeyboardHelper.hideKeyboard(this, img_show_menu_text)
        val animationIn = AnimationUtils.loadAnimation(this, R.anim.menu_in)
        // The menu is made visible before its in animation starts. hideMenu does the reverse and
        // sets GONE right after starting the out animation.
        bottom_menu.visibility = View.VISIBLE
        bottom_menu.startAnimation(animationIn)
    }

    private fun hideMenu() {
        val animationOut = AnimationUtils.loadAnimation(this, R.anim.menu_out)
        bottom_menu.startAnimation(animationOut)
        bottom_menu.visibility = View.GONE
    }

    private fun stopRecognition() {
        recognizing = false
        // client may be null here, for example when this is called from onDestroy. In that case ?.
        // skips stop.
        client?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops recognition and closes the IM connection first. The popup, pending pull, HMS
        // client, EventBus, activity stack and Realm are released after that.
        stopRecognition()
        closeImConnection()
        loadingWindow?.dismiss()
        subscription?.unsubscribe()
        mHuaweiApiClient?.disconnect()
        EventBus.getDefault().unregister(this)
        ActivityStack.remove(this)
        // Closed after subscription is unsubscribed, because the pullChats callbacks write through
        // this instance.
        realm.close()
    }

    /************************************************************
     * IM SDK
     *************************************************************/
    /**
     * 当前用户使用 id 登录 leanCloud 服务
     */
    private fun openImConnection() {
        Log.i("fxt", "createConnect")
        // Connects only when a user is stored. The IM client is keyed by that user's id, and the
        // done callback ignores the outcome.
        if (UserSession.loadUser() != null) {
            Log.i("fxt", "userId=" + UserSession.loadUser()?.userId)
            AVIMClient.getInstance(UserSession.loadUser()?.userId).open(object : AVIMClientCallback() {
                override fun done(client: AVIMClient?, e: AVIMException?) {

                }
            })
        }
    }

    /**
     * 关闭当前用户与 leanCloud 的服务器连接
     */
    private fun closeImConnection() {
        val user = UserSession.loadUser()
        // Skips closing when there is no stored user or the id is empty.
        if (!isEmptyText(user?.userId)) {
            AVIMClient.getInstance(UserSession.loadUser()?.userId).close(object : AVIMClientCallback() {
                override fun done(client: AVIMClient?, e: AVIMException?) {

                }
            })
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            // A press more than 2 s after the last recorded one shows the toast and records its
            // time, and a press within 2 s exits. For example, presses at 10000 and 11500 ms exit,
            // while presses at 10000 and 12500 ms only toast twice.
            if (System.currentTimeMillis() - backPressedTime > 2000) {
                backPressedTime = System.currentTimeMillis()
                toast("再按一次退出程序")
            } else {
                finish()
                //退出程序
                System.exit(0)
            }
            // Consumes every back key-down, so the default back handling never runs.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    private fun pullChats(timestamp: String?) {
        // Pages through server messages. Each non-empty page is upserted into Realm, and its last
        // row's createDate becomes the cursor for the next request. A page ending at createDate
        // "T3" leads to pullChats("T3"), and a null createDate sends an empty string. Paging ends
        // only on an empty page or an error.
        subscription = RestClient.get()
                .pullChats(timestamp)
                .subscribe({ res ->
                    val chatMessages = res.chatMessages
                    if (chatMessages != null && chatMessages.isNotEmpty()) {
                        realm.executeTransaction(Realm.Transaction {
                            // copyToRealmOrUpdate upserts by primary key, so a row fetched twice
                            // replaces the stored copy.
                            realm.copyToRealmOrUpdate(chatMessages)
                        })
                        val last = chatMessages.last()
                        // 向服务器获取消息
                        pullChats(last.createDate ?: "")
                    } else {
                        // 状态改变，消息更新
                        loadingWindow?.dismiss()
                        clearInputAndScroll()
                    }
                }, { error ->
                    loadingWindow?.dismiss()
                })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // isShowPopWindow makes this block run on the first focus only. At that point the window
        // is attached, which the popup needs for its anchor.
        if (hasFocus && !isShowPopWindow) {
            isShowPopWindow = true
            loadingWindow?.showAsDropDown(view_top)
            pullChats(null)
        }

    }

    /**
     * Delivered on the main thread, so the handler can touch views and show dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun logOutMsg(msg: RxBusUpdateResult) {
        if (msg.updateType == RxBusUpdateResult.USER_LOGOUT) {
            // obj 3 shows a toast and logs out. obj 4 opens a purchase prompt: confirming opens
            // RegisterActivity and calls ActivityStack.finishAll, and cancelling logs out.
            if (msg.obj == 3) {
                toast("请重新登录")
                logout()
            } else if (msg.obj == 4) {
                val buyDialog = AlertDialog.Builder(this@FxtConversationListActivity)
                        .setMessage("尚未购买365服务")
                        .setPositiveButton("去购买") { _, _ ->
                            startActivity<RegisterActivity>()
                            ActivityStack.finishAll()
                        }
                        .setNegativeButton("取消") { _, _ ->
                            logout()
                        }
                        .create()
                buyDialog.show()
            }
        } else if (msg.updateType == RxBusUpdateResult.UPDATECONVERSATION) {
            // For UPDATECONVERSATION, obj must be a String message id; any other type throws here.
            // The ack result is ignored, and the list refreshes whether or not the ack succeeds.
            // The message box keeps what the user is typing.
            val msgId: String = msg.obj as String
            RestClient.get()
                    .chatAck(msgId)
                    .subscribe({
                    }, {

                    })
            recycler_view.postDelayed({
                adapter.notifyDataSetChanged()
                recycler_view.scrollToPosition((adapter.itemCount) - 1)
            }, 500)

        }
    }

    private fun logout() {
        val localRealm = Realm.getDefaultInstance()
        // Deletes every object in the default Realm through its own instance and closes that
        // instance right away. The activity's realm stays open until onDestroy.
        localRealm.executeTransaction(Realm.Transaction { localRealm.deleteAll() })
        localRealm.close()
        UserSession.saveUser(null)
        // Clears the stored user and token before opening login. This activity was pushed onto
        // ActivityStack in onCreate, so finishAll covers it.
        PrefsStore.putString(this@FxtConversationListActivity, PrefsStore.tokenKey, "")
        startActivity<LoginActivity>()
        ActivityStack.finishAll()

    }


    private fun initPush() {
        // EMUI ROMs use HMS push, and every other ROM registers with Xiaomi push.
        if (HuaweiRomChecker.isEmuiRom()) {
            connectHuaweiClient()
        } else {
            registerXiaomiPush()
        }
    }

    private fun connectHuaweiClient() {
        mHuaweiApiClient = HuaweiApiClient.Builder(this)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(object : HuaweiApiClient.ConnectionCallbacks {
                    override fun onConnected() {
                        Log.d("HuaWei", "HuaweiApiClient 连接成功")
                        // The token is requested only after a successful connect.
                        fetchPushToken()
                    }

                    override fun onConnectionSuspended(errorCode: Int) {
                        Log.d("HuaWei", "HuaweiApiClient 连接断开")
                    }
                })
                .addOnConnectionFailedListener(connectionFailedListener)
                .build()
        mHuaweiApiClient?.connect()
    }

    private fun fetchPushToken() {
        val tokenResult = HuaweiPush.HuaweiPushApi.getToken(mHuaweiApiClient)
        // wait for the pending token request on a background thread
        tokenResult.setResultCallback { Thread { tokenResult.await() }.start() }
    }

    private var connectionFailedListener = HuaweiApiClient.OnConnectionFailedListener { result ->
        Log.d("HuaWei", "HuaweiApiClient连接失败，错误码：" + result?.errorCode)
        val hmsApiAvailability = HuaweiApiAvailability.getInstance()
        // Only errors that HMS reports as user-resolvable are handled. resolveError is posted to
        // the main looper, and its outcome returns through onActivityResult.
        if (hmsApiAvailability.isUserResolvableError(result.errorCode)) {
            val errorCode = result.errorCode
            val handler = Handler(mainLooper)
            handler.post { HuaweiApiAvailability.getInstance().resolveError(this@FxtConversationListActivity, errorCode, huaweiResolveRequestCode) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only answers resolveError calls started by connectionFailedListener, which pass the same
        // huaweiResolveRequestCode.
        if (requestCode == huaweiResolveRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A code of 0 triggers a reconnect unless the client is already connecting or
                // connected. Codes 13 and 8 are only logged, as cancelled and as an internal
                // error.
                val errorCode = data?.getIntExtra(resultKey, 0)
                if (errorCode != null && errorCode == 0) {
                    Log.d("HuaWei", "错误成功解决")
                    if (!mHuaweiApiClient?.isConnecting!!) {
                        if (!mHuaweiApiClient?.isConnected!!) {
                            mHuaweiApiClient?.connect()
                        }
                    }
                } else if (errorCode != null && errorCode == 13) {
                    Log.d("HuaWei", "解决错误过程被用户取消")
                } else if (errorCode != null && errorCode == 8) {
                    Log.d("HuaWei", "发生内部错误，重试可以解决")
                } else {
                    Log.d("HuaWei", "未知返回码")
                }

            } else {
                Log.d("HuaWei", "调用解决方案发生错误")
            }
        }
    }

    private fun registerXiaomiPush() {
        // Sends the current Xiaomi registration id with null as the second argument. Both success
        // and failure are ignored.
        val regId = MiPushClient.getRegId(this)
        RestClient.get()
                .pushIdentity(regId, null)
                .subscribe({
                }, {

                })
    }

    private fun requestPhonePermission() {
        Acp
                .getInstance(this)
                .request(AcpOptions.Builder()
                        .setPermissions(Manifest.permission.READ_PHONE_STATE).build(),
                        object : AcpListener {
                            override fun onGranted() {
                                // The Xiaomi update check runs only once phone-state permission is
                                // granted.
                                XiaomiUpdateAgent.update(this@FxtConversationListActivity)
                            }

                            override fun onDenied(permissions: List<String>) {
                                Toast.makeText(this@FxtConversationListActivity, permissions.toString() + "权限拒绝", Toast.LENGTH_SHORT).show()
                            }
                        })
    }

    private fun loadShareCodeAsync() {
        RestClient.get().getShareCode()
                .subscribe({ res ->
                    shareCode = res
                    Glide.with(this).load(res.qrcodeUrl).preload()
                    requestStoragePermission()
                }, { error ->
                    if (error is QuavoRiaThrowable) {
                        toast(error.msg)
                    }
                })
    }

    private fun refreshUserInfo() {
        RestClient.get().getUserInfo(UserSession.loadUser()?.userId)
                .subscribe({
                    UserSession.saveUser(it.userInfo)
                    val key = PrefsStore.tokenKey
                    PrefsStore.putString(this, key, it.token!!)
                }, {

                })
    }
}
