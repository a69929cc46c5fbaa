/*
 * Shows a chat conversation stored in Realm and lets the user send text or hold-to-record voice
 * messages. initData sets up the list, listeners, IM client, uploader and menus in that order. The
 * Realm instance and EventBus registration opened in initChatList are released in onDestroyView.
 * Updates arrive as EventBus events on the main thread, and refreshChatHistory pages through the
 * server by createDate, storing each page in Realm. Voice input is a touch-driven state machine:
 * setState starts recording into a new file, VoiceRecorder reports recognized text, and
 * uploadVoice puts the file to Qiniu storage before sending a message that carries its URL.
 */
package ai.fxt.app.home

import ai.fxt.app.R
import ai.fxt.app.base.AppStorage
import ai.fxt.app.base.BaseFragment
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.database.model.ChatMessage
import ai.fxt.app.dialogview.RedEnvelopeDialog
import ai.fxt.app.home.adapter.MenuPagerAdapter
import ai.fxt.app.home.adapter.ShortcutAdapter
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.session.UserSession
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import com.avos.avoscloud.im.v2.AVIMClient
import com.avos.avoscloud.im.v2.AVIMException
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback
import com.google.gson.Gson
import app.info.KeyboardHelper
import app.utils.LinkRouter
import app.utils.PrefsStore
import io.realm.Realm
import io.realm.Sort
import kotlinx.android.synthetic.main.activity_conversation.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast
import utils.AudioPlayer
import utils.VoiceFileUtils
import java.io.File
import kotlin.properties.Delegates

/**
 * Implements VoiceRecorder.VoiceRecorderListener, so the recorder's callbacks onVoiceRecognized,
 * onVoiceError and onVolumeChanged land in this fragment.
 */
class FxtConversationListFragment : BaseFragment(), VoiceRecorder.VoiceRecorderListener {

    /**
     * Stays null until initUploader runs; uploadVoice calls it through a safe call, so no upload
     * happens before then.
     */
    private var uploadManager: com.qiniu.android.storage.UploadManager? = null
    /**
     * Set together with voiceFileName each time setState enters STATE_RECORDING; it is the
     * absolute path, and voiceFileName is the relative part that also serves as the upload key.
     */
    private var voiceFilePath: String? = null
    private var voiceFileName: String? = null
    /**
     * True from ACTION_DOWN until release or recognition; ACTION_MOVE changes state only while it
     * is true.
     */
    private var recording = false
    private var voiceEnabled = false
    private var uploadToken: String? = null
    private var baseUrl: String? = null
    /**
     * Created inside a post on startVoice, so it is null until that first post runs; released in
     * onDestroyView.
     */
    private var voiceRecorder: VoiceRecorder? = null
    private var bottomMenuAdapter: ShortcutAdapter? = null

    /**
     * The notNull delegate throws if it is read before initChatList assigns it, so anything that
     * touches the adapter depends on initChatList running first in initData.
     */
    private var adapter: ChatAdapter by Delegates.notNull()
    var realm: Realm by Delegates.notNull()
    private var sourceType = "cloud"

    private val STATE_IDLE = 1
    private val STATE_RECORDING = 2
    private val STATE_CANCEL = 3
    private val STATE_SENDING = 4
    /**
     * Extra vertical margin in pixels around the voice button. With a 100 px tall button, finger y
     * from -50 to 150 still counts as inside.
     */
    private val CANCEL_THRESHOLD_PX = 50

    private var state = STATE_IDLE
    /**
     * Each setupBottomMenu call appends one page and installs a new MenuPagerAdapter over the
     * whole list.
     */
    private val pages = ArrayList<View>()

    /**
     * Collects messages from every pullNotAckChats page. It is cleared only after the batch ack
     * succeeds, so a failed ack keeps the messages for the next round.
     */
    private val pendingAcks = ArrayList<ChatMessage>()

    override fun getLayoutId() = R.layout.activity_conversation

    override fun getPageName() = getString(R.string.pageNameConversation)

    /**
     * initChatList must run first because it assigns realm and adapter, which the listeners and
     * network callbacks use.
     */
    override fun initData(bundle: Bundle?) {
        initChatList()
        bindClickListeners()
        createConnection()
        initUploader()
        loadExtendedFunctions()
    }

    /**
     * The query sorts ascending by createDate, so the newest message is last and
     * scrollToPosition(itemCount - 1) shows it. The list uses live Realm results, so rows written
     * by pullChats appear without being re-queried.
     */
    private fun initChatList() {
        EventBus.getDefault().register(this)
        realm = Realm.getDefaultInstance()
        val data = realm.where(ChatMessage::class.java).sort("createDate", Sort.ASCENDING).findAll()

        val linearLayoutManager = LinearLayoutManager(activity)
        recycler_view.layoutManager = linearLayoutManager
        recycler_view.isNestedScrollingEnabled = false
        // activity!! throws if the fragment is not attached when the data is initialised.
        adapter = ChatAdapter(activity!!, data)
        recycler_view.adapter = adapter
        recycler_view.scrollToPosition(adapter.itemCount - 1)
        showRedEnvelopeIfNeeded()
    }

    /**
     * Runs on every resume, so the stored user and the menu visibility are refreshed each time the
     * fragment returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        fetchUserInfo()
    }

    /**
     * mkdir creates only the last directory level. The token request runs here in parallel, and
     * uploads only need the token once one is actually made.
     */
    private fun initUploader() {
        uploadManager = com.qiniu.android.storage.UploadManager(buildImageConfig())
        if (!AppStorage.rootDir().exists()) {
            AppStorage.rootDir().mkdir()
        }
        loadQiNiuToken()
    }

    /**
     * The stored member flag hides txt_menu. When the flag is missing it defaults to false, which
     * shows the menu. This is re-run after each send, history sync and user-info fetch.
     */
    private fun updateMenuVisibility() {
        if (PrefsStore.getBoolean(activity!!, PrefsStore.memberKey, false)) {
            txt_menu.visibility = View.GONE
        } else {
            txt_menu.visibility = View.VISIBLE
        }
    }

    /**
     * Three bottom panels take turns: the text bar (bottom_txt_input), the voice bar
     * (bottom_voice_input) and the full message editor (lyInputMessage). Each listener shows one
     * panel and hides the others.
     */
    private fun bindClickListeners() {
        btn_show_voice.setOnClickListener {
            bottom_txt_input.visibility = View.GONE
            bottom_voice_input.visibility = View.VISIBLE
            KeyboardHelper.hideKeyboard(this, btn_show_voice)
        }

        btn_show_keyboard.setOnClickListener {
            bottom_txt_input.visibility = View.VISIBLE
            bottom_voice_input.visibility = View.GONE
            KeyboardHelper.hideKeyboard(this, btn_show_voice)
        }

        // 进入输入法页面
        txtInputClick.setOnClickListener {
            bottom_txt_input.visibility = View.GONE
            bottom_menu.visibility = View.GONE

            lyInputMessage.visibility = View.VISIBLE

            // Posting defers focus until lyInputMessage has been laid out as visible;
            // toggleSoftInput then opens the keyboard for the focused field.
            edt_message.post {
                edt_message.isFocusable = true
                edt_message.isFocusableInTouchMode = true
                edt_message.requestFocus()
                val inputManager = edt_message.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

        // 收缩回输入发文字的页面
        inputShrink.setOnClickListener {
            KeyboardHelper.hideKeyboard(this, inputShrink)
            lyInputMessage.visibility = View.GONE
            bottom_txt_input.visibility = View.VISIBLE
        }

        // 回语音聊天页面
        shrinkMic.setOnClickListener {
            KeyboardHelper.hideKeyboard(this, shrinkMic)
            lyInputMessage.visibility = View.GONE
            bottom_voice_input.visibility = View.VISIBLE
        }

        sendMessage.setOnClickListener {
            KeyboardHelper.hideKeyboard(this, sendMessage)
            // The text is trimmed first, so input made only of whitespace is treated as empty and
            // nothing is sent.
            if (isStringEmpty(edt_message.text.trim().toString())) {
                activity?.toast("请输入你的问题")
            } else {
                lyInputMessage.visibility = View.GONE
                bottom_txt_input.visibility = View.VISIBLE
                sendTextMessage(edt_message.text.trim().toString())
            }
        }

        // IME_ACTION_SEND is only logged. Returning false leaves the action unconsumed, so the
        // keyboard's default handling still runs.
        edt_message.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                Log.i("-SEND--", "发送操作执行")
            }
            false
        }

        // A shrinking bottom edge means the list was resized, for example by the keyboard (bottom
        // 1800 → 1100). After 100 ms the list is refreshed and scrolled so the newest message
        // stays in view.
        recycler_view.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                recycler_view.postDelayed({
                    adapter.notifyDataSetChanged()
                    recycler_view.scrollToPosition(adapter.itemCount - 1)
                }, 100)
            }
        }

        // 点空白区域下拉键盘
        recycler_view.setOnTouchListener { v, event ->
            KeyboardHelper.hideKeyboard(this, recycler_view)
            bottom_menu.visibility = View.GONE
            if (lyInputMessage.visibility == View.VISIBLE) {
                lyInputMessage.visibility = View.GONE
                bottom_txt_input.visibility = View.VISIBLE
            }
            false
        }

        //为布局对象添加OnGlobalLayoutListener
        contentview.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            //获取当前界面可视部分
            contentview.getWindowVisibleDisplayFrame(r)
            //获取屏幕的高度
            val screenHeight = contentview.rootView.height
            //此处就是用来获取键盘的高度的，在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
            val heightDifference = screenHeight - r.bottom
            if (heightDifference > 200) {
                bottom_label.visibility = View.GONE
            } else {
                bottom_label.visibility = View.VISIBLE
            }
        }

        // The recorder is created on the message queue, after the view is attached, not during
        // initData.
        startVoice.post {
            voiceRecorder = VoiceRecorder(this@FxtConversationListFragment)
        }

        // 处理语音(按住发送)
        startVoice.setOnTouchListener { v, event ->
            if (!voiceEnabled) {
            }
            AudioPlayer.stop()

            val x = event.x.toInt()
            val y = event.y.toInt()

            when (event.action) {
                // setState ignores a repeated state, so a new recording file is started here only
                // if the state was not already STATE_RECORDING.
                MotionEvent.ACTION_DOWN -> {
                    recording = true
                    setState(STATE_RECORDING)
                }
                // If recording is already false, uploadVoice has already stopped the recorder, so
                // the release only cancels. RECORDING or SENDING stops the recorder to send, and
                // CANCEL discards the recording.
                MotionEvent.ACTION_UP -> {

                    if (!recording) {
                        voiceRecorder?.cancel()
                    } else if (state == STATE_RECORDING || state == STATE_SENDING) {
                        recording = false
                        voiceRecorder?.stop()
                        setState(STATE_IDLE)
                    } else if (state == STATE_CANCEL) {
                        voiceRecorder?.cancel()
                        setState(STATE_IDLE)
                    }
                    startVoice.text = "语音输入"
                }
                // The start-area check comes first. For a 100 px tall button, y = -60 is below -50
                // and selects STATE_CANCEL, while y = 40 satisfies isOutsideCancelArea and selects
                // STATE_SENDING.
                MotionEvent.ACTION_MOVE -> {
                    if (recording) {
                        if (isOutsideStartArea(x, y)) {
                            setState(STATE_CANCEL)
                        } else if (isOutsideCancelArea(x, y)) {
                            setState(STATE_SENDING)
                        } else {
                            setState(STATE_RECORDING)
                        }
                    }
                }

            }

            true
        }

        // Toggles the extra-function panel; the voice bar's button below does the same.
        showBottomMenu.setOnClickListener {
            bottom_menu.visibility = if (bottom_menu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        voiceShowBottomMenu.setOnClickListener {
            bottom_menu.visibility = if (bottom_menu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * resetInputAndScroll runs right away, without waiting for the response. On success the box is
     * cleared again and menu visibility is re-checked. Only QuavoRiaThrowable errors are shown to
     * the user; all others are dropped.
     */
    private fun sendTextMessage(txt: String) {
        RestClient.get().sendTextMessageToFxt(txt, null).subscribe({
            edt_message.setText("")
            updateMenuVisibility()
        }, { throwable ->
            if (throwable is QuavoRiaThrowable) {
                activity?.toast(throwable.msg)
            }
        })

        resetInputAndScroll()
    }

    /**
     * Only a non-empty result builds a menu page. loadShortcuts is started right away rather than
     * after this response.
     */
    private fun loadExtendedFunctions() {
        RestClient.get().extendedFunctions().subscribe({ data ->
            if (data.isNotEmpty()) {
                setupBottomMenu()
                bottomMenuAdapter?.setItems(data)
            }
        }, { throwable -> })

        loadShortcuts()
    }

    /**
     * Also run on RELOAD_SHORTCUTS. Removing all views first keeps a reload from stacking
     * duplicate shortcuts. A title containing the fixed marker text shows the dot, and an action
     * of null routes an empty string.
     */
    private fun loadShortcuts() {
        RestClient.get().shortcutsFunctions().subscribe({ data ->
            bottomShortcut.removeAllViews()
            if (data.isNotEmpty()) {
                for (item in data) {
                    val view = LayoutInflater.from(activity).inflate(R.layout.item_shortcuts, bottomShortcut, false)
                    val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
                    val dotHint = view.findViewById<ImageView>(R.id.dotHint)
                    txtTitle.text = item.title
                    val title = item.title
                    if (title != null && title.contains("领红包")) {
                        dotHint.visibility = View.VISIBLE
                    } else {
                        dotHint.visibility = View.GONE
                    }
                    view.tag = "click_shortcut_" + item.title
                    view.setOnClickListener(View.OnClickListener {
                        LinkRouter.route(activity!!, item.action ?: "")
                    })
                    bottomShortcut.addView(view)
                }
            }
        }, { throwable -> })
    }

    /**
     * The grid has three columns. The page is inflated without a parent and handed to
     * MenuPagerAdapter through pages.
     */
    private fun setupBottomMenu() {
        bottomMenuAdapter = ShortcutAdapter(activity!!)
        val recyclerView = LayoutInflater.from(activity).inflate(R.layout.gridview_bottom_menu, null) as RecyclerView
        recyclerView.layoutManager = GridLayoutManager(activity, 3)
        recyclerView.adapter = bottomMenuAdapter
        pages.add(recyclerView)
        viewPager.adapter = MenuPagerAdapter(pages)
    }

    /**
     * The 500 ms delay comes before the refresh and scroll. The input box is cleared at once.
     */
    private fun resetInputAndScroll() {
        edt_message.setText("")
        recycler_view.postDelayed({
            adapter.notifyDataSetChanged()
            recycler_view.scrollToPosition(adapter.itemCount - 1)
        }, 500)
    }

    /**
     * The list is at the bottom when offset plus visible extent reaches the full range. For
     * example, with range 3000 and extent 1200, offset 1800 gives true and offset 1700 gives
     * false. A destroyed view gives false.
     */
    private fun isScrolledToBottom(): Boolean {
        val recyclerView = recycler_view ?: return false

        val scrollOffset = recyclerView.computeVerticalScrollOffset()
        val scrollExtent = recyclerView.computeVerticalScrollExtent()
        val scrollRange = recyclerView.computeVerticalScrollRange()

        return scrollExtent + scrollOffset >= scrollRange
    }

    /**
     * The dialog appears only when the stored user's coupon is exactly true; null or false shows
     * nothing. This is called at list setup and on SHOW_DIALOG events.
     */
    private fun showRedEnvelopeIfNeeded() {
        val userInfo = UserSession.loadUser()
        if (userInfo?.coupon != null) {
            if (UserSession.loadUser()?.coupon == true) {
                val redEnvelopeDialog = RedEnvelopeDialog()
                val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                fragmentTransaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                redEnvelopeDialog.show(fragmentTransaction, "red")
            }
        }
    }

    /**
     * Stops playback so audio does not continue while the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        AudioPlayer.stop()
    }

    /**
     * Unregistering from EventBus before closing Realm means no event handler touches the
     * adapter's Realm data after it is closed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        closeConnection()
        if (voiceRecorder != null) {
            voiceRecorder!!.release()
        }
        EventBus.getDefault().unregister(this)
        realm.close()
    }

    /**
     * Opens the IM client for the stored user's id only when a user is stored. The callback
     * ignores both the result and the error.
     */
    private fun createConnection() {
        Log.i("fxt", "createConnect")
        if (UserSession.loadUser() != null) {
            val imClient = AVIMClient.getInstance(UserSession.loadUser()?.userId)
            imClient.open(object : AVIMClientCallback() {
                override fun done(avimClient: AVIMClient?, e: AVIMException?) {
                }
            })
        }

    }

    /**
     * A null id becomes empty and skips the block. Otherwise the client is opened and then closed
     * inside the open callback, and the close result is ignored.
     */
    private fun closeConnection() {
        var userId = UserSession.loadUser()?.userId
        if (userId == null) userId = ""
        if (!isStringEmpty(userId)) {
            val imClient = AVIMClient.getInstance(UserSession.loadUser()?.userId)
            imClient.open(object : AVIMClientCallback() {
                override fun done(avimClient: AVIMClient?, e: AVIMException?) {
                    //退出
                    avimClient?.close(object : AVIMClientCallback() {
                        override fun done(avimClient: AVIMClient?, e: AVIMException?) {

                        }
                    })
                }
            })
        }
    }

    /**
     * Both pulls start at the same time from the adapter's newest createDate, one for the general
     * history and one for unacknowledged messages.
     */
    fun refreshChatHistory() {
        pullChats(adapter.lastCreateDate())
        pullNotAckChats(adapter.lastCreateDate())
    }

    /**
     * Pages forward recursively. Each non-empty page is upserted with copyToRealmOrUpdate, then
     * the next request starts from that page's last createDate. For example, a page ending at date
     * D leads to pullChats(D), and an empty page ends the loop.
     */
    private fun pullChats(lastDate: String) {
        RestClient.get().pullChats(lastDate).subscribe(
                { data ->
                    val chatMessages = data.chatMessages
                    if (chatMessages != null && chatMessages.isNotEmpty()) {
                        realm.executeTransaction { realm.copyToRealmOrUpdate(chatMessages) }
                        pullChats(chatMessages.last().createDate ?: "")
                    } else {
                        // The loading popup is dismissed and the menu re-checked only once no more
                        // pages come back; a failure also dismisses the popup.
                        if (activity != null) {
                            val homeActivity = activity as FxtHomeActivity
                            homeActivity.loadingPopup?.dismiss()
                        }
                        updateMenuVisibility()
                    }
                },
                {
                    val homeActivity = activity as FxtHomeActivity?
                    homeActivity?.loadingPopup?.dismiss()
                })
    }

    /**
     * Uses the same recursive paging as pullChats, but also collects each page into pendingAcks.
     * The acknowledgement is sent once, after the final empty page. Errors are dropped, which ends
     * the loop without acking.
     */
    private fun pullNotAckChats(lastDate: String) {
        RestClient.get().pullNotAckChats(lastDate).subscribe({ data ->
            val chatMessages = data.chatMessages
            if (chatMessages != null && chatMessages.isNotEmpty()) {
                pendingAcks.addAll(chatMessages)
                realm.executeTransaction { realm.copyToRealmOrUpdate(chatMessages) }
                pullNotAckChats(chatMessages.last().createDate ?: "")
            } else {
                updateMenuVisibility()
                ackPendingMessages()
            }
        }, { throwable -> })
    }

    /**
     * Sends one request for all collected ids; nothing is sent when the list is empty.
     */
    private fun ackPendingMessages() {
        if (pendingAcks.isNotEmpty()) {
            val idList: MutableList<String> = ArrayList()
            for (message in pendingAcks) {
                idList.add(message.id)
            }
            RestClient.get().batchChatAck(idList).subscribe({
                pendingAcks.clear()
                idList.clear()
            }, { throwable -> })
        }
    }

    /**
     * Runs on the main thread. UPDATECONVERSATION and SEND_MESSAGE cast obj to String, so those
     * events must carry a String.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatEvent(event: RxBusUpdateResult) {
        if (event.updateType == RxBusUpdateResult.UPDATECONVERSATION) {
            val msgId = event.obj as String
            val ack = event.ack
            // Auto-scroll only when already at the bottom, so reading older messages is not
            // interrupted. The message box keeps what the user is typing.
            if (isScrolledToBottom()) {
                recycler_view.postDelayed({
                    adapter.notifyDataSetChanged()
                    recycler_view.scrollToPosition(adapter.itemCount - 1)
                }, 500)
            }
            // Each message flagged with ack is acknowledged on its own; the result and any error
            // are ignored.
            if (ack) {
                RestClient.get().chatAck(msgId).subscribe(
                        { },
                        { throwable -> })
            }
        } else if (event.updateType == RxBusUpdateResult.SHOW_DIALOG) {
            showRedEnvelopeIfNeeded()
        } else if (event.updateType == RxBusUpdateResult.SEND_MESSAGE) {
            val text = event.obj as String
            sendTextMessage(text)
        } else if (event.updateType == RxBusUpdateResult.RELOAD_SHORTCUTS) {
            loadShortcuts()
        }
    }

    /**
     * Replaces the stored user with the server copy, so later coupon and member checks see fresh
     * values.
     */
    private fun fetchUserInfo() {
        RestClient.get().getUserInfo(UserSession.loadUser()?.userId).subscribe({ data ->
            UserSession.saveUser(data.userInfo)
            updateMenuVisibility()
        }, { throwable -> })
    }

    /**
     * Hides the recording overlay, then hands the recognized text on; uploadVoice also stops the
     * recorder and resets the state.
     */
    override fun onVoiceRecognized(res: String) {

        dm_rl_bg.visibility = View.GONE
        uploadVoice(res)

    }

    override fun onVoiceError(err: String) {
        activity?.toast(err)
    }

    /**
     * A when picks the first matching branch, so 0–4 use image 1, 5–8 image 2, 9–11 image 3, 12–14
     * image 4 and 15 or more image 5. In STATE_CANCEL the cancel image stays.
     */
    override fun onVolumeChanged(volume: Int) {
        if (state != STATE_CANCEL) {
            when (volume) {
                in Int.MIN_VALUE..4 -> {
                    dm_rl_bg.setBackgroundResource(R.drawable.yuyin_voice_1)
                }
                in 5..8 -> {
                    dm_rl_bg.setBackgroundResource(R.drawable.yuyin_voice_2)
                }
                in 8..11 -> {
                    dm_rl_bg.setBackgroundResource(R.drawable.yuyin_voice_3)
                }
                in 11..14 -> {
                    dm_rl_bg.setBackgroundResource(R.drawable.yuyin_voice_4)
                }
                in 15..Int.MAX_VALUE -> {
                    dm_rl_bg.setBackgroundResource(R.drawable.yuyin_voice_5)
                }
            }
        }
    }

    /**
     * 将语音数据发送给服务器
     *
     * @param res 传送给服务器的内容
     */
    private fun uploadVoice(res: String) {
        // Clearing recording here makes a later ACTION_UP take the cancel branch instead of
        // stopping again.
        recording = false
        voiceRecorder?.stop()
        setState(STATE_IDLE)

        // Blank recognized text only shows a toast; the file is neither uploaded nor sent.
        if (isStringEmpty(res.trim())) {
            activity?.toast("您好像没说话")
        } else {
            // uploadToken and baseUrl stay null until loadQiNiuToken has succeeded; a failed upload
            // without them asks again. The file is uploaded under voiceFileName as its key, and
            // the message URL is baseUrl, "/" and that key.
            uploadManager?.put(File(voiceFilePath), voiceFileName, uploadToken, { key, info, _ ->
                if (info.isOK) {
                    // The duration is read from voiceFileName, and the message URL is built from
                    // baseUrl and the key the upload returned.
                    val time = VoiceFileUtils.duration(voiceFileName)
                    val downloadUrl = baseUrl + "/" + key
                    sendVoiceMessage(res, downloadUrl, time, voiceFileName!!)
                } else {
                    activity?.toast("上传失败，请重试")
                    if (uploadToken == null) loadQiNiuToken()
                }
            }, null)
        }
    }

    /**
     * Mirrors sendTextMessage. The message carries the recognized text, the download URL, the
     * duration and the file name, and the input reset runs without waiting for the reply.
     */
    private fun sendVoiceMessage(res: String, downloadUrl: String, time: Int, voiceFileName: String) {
        RestClient.get().sendVoiceMessageToFxt(res, downloadUrl, time, voiceFileName).subscribe({
            updateMenuVisibility()
        }, { throwable ->
            if (throwable is QuavoRiaThrowable) {
                activity?.toast(throwable.msg)
            }
        })
        resetInputAndScroll()
    }

    /**
     * Returns true when x leaves the button's width or y leaves the band widened by 50 px. For
     * example, with a 100 px button, y = -60 or y = 151 is outside.
     */
    private fun isOutsideStartArea(x: Int, y: Int): Boolean {
        return x < 0 || x > startVoice.width ||
                y < -CANCEL_THRESHOLD_PX || y > startVoice.height + CANCEL_THRESHOLD_PX
    }

    /**
     * Returns true when x leaves the width, or when y > -50, or when y is below height + 50. For a
     * 100 px button, y = 40 returns true through both y tests.
     */
    private fun isOutsideCancelArea(x: Int, y: Int): Boolean {
        return x < 0 || x > startVoice.width ||
                y > -CANCEL_THRESHOLD_PX || y < startVoice.height + CANCEL_THRESHOLD_PX
    }

    /**
     * A repeated state does nothing, so the stream of MOVE events does not restart the recorder or
     * create new files.
     */
    private fun setState(state: Int) {
        if (this.state != state) {
            this.state = state
            when (this.state) {
                STATE_IDLE -> {
                    startVoice.text = "语音输入"
                    dm_rl_bg.visibility = View.GONE
                }

                STATE_RECORDING -> {
                    dm_rl_bg.visibility = View.VISIBLE
                    dm_rl_bg.setBackgroundResource(R.drawable.yuyin_voice_1)
                    dm_tv_txt.text = "松开  发送"

                    startVoice.text = "松开  发送"
                    // Each new recording gets a fresh name under /fxt/voice/ with a .wav suffix,
                    // placed inside the app root directory. The same relative name is used later
                    // as the upload key.
                    voiceFileName = "/fxt/voice/" + VoiceFileUtils.uniqueName() + ".wav"
                    voiceFilePath = AppStorage.rootDir().absolutePath + voiceFileName
                    voiceRecorder?.start(voiceFilePath!!)
                }

                // The recorder keeps running while in cancel; only the label and image change, and
                // onVolumeChanged leaves the cancel image in place.
                STATE_CANCEL -> {
                    dm_tv_txt.text = "松开  取消"
                    dm_rl_bg.setBackgroundResource(R.drawable.yuyin_cancel)

                }

                // Shows the same release-to-send labels as STATE_RECORDING but does not start a
                // new recording.
                STATE_SENDING -> {
                    dm_rl_bg.setBackgroundResource(R.drawable.yuyin_voice_1)
                    dm_rl_bg.visibility = View.VISIBLE
                    dm_tv_txt.text = "松开  发送"

                    startVoice.text = "松开  发送"
                }
            }
        }
    }

    /**
     * A failure leaves the token and base URL null until the next failed upload asks again.
     */
    private fun loadQiNiuToken() {
        RestClient.get().getQiNiuToken().subscribe({ data ->
            uploadToken = data.token
            baseUrl = data.baseUrl
        }, { throwable -> })
    }

}
