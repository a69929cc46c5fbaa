/*
 * Login screen that signs a user in with a phone number and an SMS code, then sends them to the
 * company form or the conversation list. onCreate registers the activity in ActivityStack, stores
 * a per-version flag, binds the send-code button and wires the views; onDestroy removes it from
 * the stack. The login button checks the inputs locally before calling RestClient. On success, the
 * user, promotion, token and member flag are saved before the next screen opens. A layout listener
 * adds bottom padding while the soft keyboard is open so the form stays visible.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.home.FxtConversationListActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.session.UserSession
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.info.AppInfo
import app.info.KeyboardHelper
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import app.utils.ActivityStack
import app.utils.AppUtils
import app.utils.PrefsStore
import widget.NonFocusingScrollView

class LoginActivity : SmsVerifyActivity() {


    /**
     * Kept so the global layout listener can measure the window's visible frame and root height;
     * it is null until onCreate inflates the layout.
     */
    private var contentView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentView = LayoutInflater.from(this).inflate(R.layout.activity_login, null)
        setContentView(contentView)
        ActivityStack.pushActivity(this)
        // The key joins a prefix with the version name, so each installed version gets its own
        // flag; version "2.1" gives "fxt2.1".
        val versionKey = "fxt" + AppInfo.getVersionName(this)
        PrefsStore.putBoolean(this, versionKey, true)
        bindSendCodeButton()
        setupViews()
    }


    private fun setupViews() {
        findViewById<TextView>(R.id.txt_agreement).text = Html.fromHtml("<u>示例助手用户协议</u>")
        findViewById<EditText>(R.id.edt_phone).setOnKeyListener(enterKeyListener)
        findViewById<EditText>(R.id.edt_code).setOnKeyListener(enterKeyListener)

        findViewById<Button>(R.id.btn_login).setOnClickListener {
            val phone = findViewById<EditText>(R.id.edt_phone).text.trim().toString()
            val code = findViewById<EditText>(R.id.edt_code).text.trim().toString()

            // The checks run in order and the first failing one shows its toast and stops, so
            // login is requested only with a non-empty, valid phone, a non-empty code and a
            // checked agreement box.
            when {
                isEmptyText(phone) -> {
                    toast("请输入手机号")
                }

                !AppUtils.isPhoneNumber(phone) -> {
                    toast("请输入正确的手机号")
                }

                isEmptyText(code) -> {
                    toast("请输入验证码")
                }

                !findViewById<CheckBox>(R.id.checkbox).isChecked -> {
                    toast("请勾选示例助手用户协议即可完成注册")
                }

                else -> {



                    RestClient
                            .get()
                            .login(phone, code)
                            .subscribe({
                                UserSession.saveUser(it.userInfo)
                                UserSession.promotion = it.promotion
                                PrefsStore.putString(this, PrefsStore.tokenKey, it.token!!)
                                PrefsStore.putBoolean(this, PrefsStore.memberKey, it.isMember)

                                // The company form opens only when the company name is empty and
                                // the negligibleKey flag is still false. finish() then drops the
                                // login screen so Back does not return to it.
                                val companyFormDone = PrefsStore.getBoolean(this, PrefsStore.negligibleKey, false)
                                if (isEmptyText(it.userInfo?.companyName) && !companyFormDone) {
                                    startActivity<SubmitCompanyActivity>()
                                } else {
                                    startActivity<FxtConversationListActivity>()
                                }
                                finish()
                            }) {
                                // Only QuavoRiaThrowable errors are shown; any other failure is
                                // silent.
                                if (it is QuavoRiaThrowable) toast(it.msg)
                            }
                }
            }
        }


        contentView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                contentView?.getWindowVisibleDisplayFrame(r) //这句话的意思是给 r 赋值成窗口可见区域的大小
                val screenHeight = contentView?.rootView?.height ?: 0
                // Example: a 2000 px root with a visible bottom at 1200 gives 800, which is above
                // the 300 px threshold, so the content gets 800 minus dip(100) of bottom padding.
                val relativeBottom = screenHeight - r.bottom //测量内容最外层的显示区域距离底部的高度

                if (relativeBottom > screenHeight * 0.15) { //这个软键盘高度占整个内容高度的比例为0.15
                    findViewById<LinearLayout>(R.id.view_content).setPadding(0, 0, 0, relativeBottom - this@LoginActivity.dip(100))
                    // The scroll is posted 100 ms later so it runs after the new padding has been
                    // laid out.
                    Handler().postDelayed({
                        findViewById<NonFocusingScrollView>(R.id.sv_content).fullScroll(View.FOCUS_DOWN)
                    }, 100)
                } else {
                    // Below the threshold the keyboard counts as hidden and the padding is reset.
                    findViewById<LinearLayout>(R.id.view_content).setPadding(0, 0, 0, 0)
                }
            }
        })


        findViewById<TextView>(R.id.txt_agreement).setOnClickListener { startActivity<WebViewActivity>("url" to "http://legal.example/agreement.html") }
    }


    // 按下回车键时收起软键盘
    private var enterKeyListener = View.OnKeyListener { _, keyCode, event ->
        if (KeyEvent.KEYCODE_ENTER == keyCode && event != null && event.action == KeyEvent.ACTION_DOWN) {
            KeyboardHelper.hideKeyboard(this, findViewById<Button>(R.id.btn_login))
            // Only the Enter key-down event is consumed. Key-up and every other key return false
            // and reach the field as usual.
            true
        } else false
    }


    // 请求发送验证码，手机号为空时返回 false
    override fun requestVerifyCode(sendLimit: Int): Boolean {
        // Unlike login, this phone is not trimmed or format-checked, only tested for emptiness.
        val phone = findViewById<EditText>(R.id.edt_phone).text.toString()
        if (isEmptyText(phone)) {
            toast(R.string.phone_no_empty)
            return false
        }

        RestClient
                .get()
                .captcha(phone)
                .subscribe({ toast(R.string.verify_code_sended) }) {
                    if (it is QuavoRiaThrowable) toast(it.msg)
                }

        // The result is true as soon as the request is issued, before any reply, so a request that
        // later fails still counts as sent.
        return true
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the pushActivity call in onCreate.
        ActivityStack.remove(this)
    }



}
