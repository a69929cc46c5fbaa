/*
 * Runs the paid-activation screen. The user enters a company name, with server type-ahead
 * suggestions, chooses WeChat, Alipay or an invite code, and may add a six-character coupon that
 * changes the shown price. The buy button sends the matching request with companyId and
 * companyName. Success arrives as a PAY_SUCCESS event on EventBus; payStatus then marks the user
 * as a member and moves to the conversation list. The activity joins EventBus and ActivityStack in
 * onCreate and leaves both in onDestroy.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.session.UserSession
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.home.FxtConversationListActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.network.data.AliPayResponse
import ai.fxt.app.network.data.CompanyInfo
import ai.fxt.app.network.data.WechatPayResponse
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import app.info.KeyboardHelper
import app.utils.ActivityStack
import app.utils.AppUtils
import app.utils.PrefsStore
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_register.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import rx.functions.Action1

/**
 * 付款
 */
class BuyProductActivity : BaseActivity() {
    companion object {
        /** Value of the "from" extra when the home screen opens this page. */
        const val FROM_HOME = "home"
    }

    /**
     * Id of the company picked from the suggestions; it stays null when the name was typed freely,
     * and is sent with companyName in every purchase request.
     */
    var companyId: String? = null
    var companyName: String? = null

    /**
     * 0 is WeChat, 1 is Alipay, 2 is invite code, set by the radio group; it starts at 0, so the
     * WeChat branch runs until another option is checked.
     */
    private var payType: Int = 0;
    /**
     * Parallel lists filled by the type-ahead: companyIds[i] belongs to companyNames[i], and the
     * item click depends on that alignment.
     */
    val companyNames = ArrayList<String>()
    val companyIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        ActivityStack.pushActivity(this)
        setupToolbar()
        title = "在线支付"
        // Registered before any request can start, so a PAY_SUCCESS event reaches payStatus.
        EventBus.getDefault().register(this)
        setupViews()
    }

    private fun setupViews() {
        txt_customer_services.visibility = View.VISIBLE
        Glide.with(this).load(UserSession.promotion?.imageUrl).into(img_banner)
        group_pay.setOnCheckedChangeListener({ radioGroup, i ->
            when (i) {
                R.id.radio_wechat -> {
                    payType = 0
                    img_banner.visibility = View.VISIBLE
                    showPayMode()
                }
                R.id.radio_alipay-> {
                    payType = 1
                    img_banner.visibility = View.VISIBLE
                    showPayMode()
                }
                // The invite-code mode hides the price and banner; the two pay modes restore the
                // price view through showPayMode.
                R.id.radio_invite_code-> {
                    payType = 2
                    ly_invite_code.visibility = View.VISIBLE
                    ly_price.visibility = View.GONE
                    btn_buy.text = "开启法小淘"
                    img_banner.visibility = View.GONE
                }
            }
        }
        )
        btn_buy.setOnClickListener({
            // A picked company's id is kept only while the field still holds its name.
            if (edt_company.text.toString() != companyName) companyId = null
            companyName = edt_company.text.toString()
            if (isEmptyText(companyName)) {
                toast("请输入企业名称")
            } else {
                when (payType) {
                    0 -> {
                        // The button stays disabled until a request error or onResume, which
                        // blocks repeated taps while an order is being created.
                        if (AppUtils.isWeChatInstalled(this)) {
                            btn_buy.isEnabled = false
                            payWithWechat()
                        } else {
                            AppUtils.showMessageDialog(this, "未安装微信，请使用支付宝支付，或者下载安装微信app")
                        }
                    }
                    1 -> {
                        btn_buy.isEnabled = false
                        payWithAlipay()
                    }
                    2 -> {
                        val inviteCode = edt_invite_code.text.trim().toString()
                        if (isEmptyText(inviteCode)) {
                            toast("请输入激活码")
                        } else {
                            redeemInviteCode()
                        }
                    }
                }
            }
        })

        txt_customer_services.setOnClickListener {
            AppUtils.showServiceDialog(this)
        }

        // Suggestions drop down after the first typed character.
        edt_company.threshold = 1
        edt_company.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty text sends no request and leaves the previous suggestion lists in place.
                if (isEmptyText(s.toString())) {

                } else {
                    // Every non-empty change fires a request; failures are swallowed by
                    // NoOpErrorHandler, so stale suggestions remain.
                    RestClient.get().companyTypeAhead(s.toString()).subscribe(object : Action1<List<CompanyInfo>?> {
                        override fun call(t: List<CompanyInfo>?) {
                            // Both lists are cleared and refilled together so their indexes stay
                            // aligned; entries missing an id or a name are left out of both.
                            companyNames.clear()
                            companyIds.clear()
                            t?.forEach {
                                val (id, name) = it
                                if (name != null && id != null) {
                                    companyNames.add(name)
                                    companyIds.add(id)
                                }
                            }
                            val adapter = ArrayAdapter<String>(this@BuyProductActivity, android.R.layout.simple_list_item_1, companyNames)
                            edt_company.setAdapter(adapter)
                            adapter.notifyDataSetChanged()
                            edt_company.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                                KeyboardHelper.hideKeyboard(this@BuyProductActivity, edt_company)
                                companyName = adapter.getItem(position)
                                // indexOf returns the first match, so if two suggestions share a
                                // name, the first one's id is used.
                                companyId = companyIds[companyNames.indexOf(companyName)]
                                // setText runs afterTextChanged again, which starts another
                                // type-ahead request; the field now equals companyName, so the buy
                                // click keeps companyId.
                                edt_company.setText(companyName)
                                edt_company.setSelection(companyName?.length ?: 0)
                            }
                        }


                    }, NoOpErrorHandler)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        edt_coupon.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only a trimmed code of exactly six characters is looked up; any other length
                // shows the full price.
                if(!isEmptyText(s.toString())&&s?.trim().toString().length==6){
                    RestClient.get().queryDiscount(s?.trim().toString()).subscribe(object :Action1<Int>{
                        override fun call(t: Int) {
                            // t is the discount in yuan; for example, a discount of 50 shows
                            // "315元/年".
                            txt_price.text = "${365 - t}元/年"
                            toast("立减券生效，成功减去${t}元！")
                        }
                    }, object :Action1<Throwable?>{
                        override fun call(t: Throwable?) {
                            // Any failure restores the full price, but a toast appears only for
                            // QuavoRiaThrowable.
                            txt_price.text = "365元/年"
                            when(t){
                                is QuavoRiaThrowable ->{
                                    toast(t.msg)
                                }
                            }
                        }
                    })
                }else{
                    txt_price.text = "365元/年"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Requests an Alipay order for the company and the coupon text, sent untrimmed, then passes
     * orderInfo to payAlipay; on error it shows the server message and enables the button again.
     */
    private fun payWithAlipay() {
        RestClient.get().buy365ali(companyId, companyName, edt_coupon.text.toString()).subscribe(object : Action1<AliPayResponse> {
            override fun call(t: AliPayResponse) {
                payAlipay(t.orderInfo)
            }
        }, object : Action1<Throwable?> {
            override fun call(t: Throwable?) {
                when (t) {
                    is QuavoRiaThrowable -> {
                        toast(t.msg)
                    }
                }
                btn_buy.isEnabled = true
            }
        })
    }

    private fun payWithWechat() {
        RestClient.get().buy365wechat(companyId, companyName, edt_coupon.text.toString()).subscribe(object : Action1<WechatPayResponse> {
            override fun call(t: WechatPayResponse) {
                // Every field of the server's prepay response is passed unchanged to
                // sendWeChatPay.
                sendWeChatPay(t.appId, t.partnerId, t.prepayId, t.packageInfo, t.nonceStr, t.timestamp, t.sign)
            }
        }, object : Action1<Throwable?> {
            override fun call(t: Throwable?) {
                when (t) {
                    is QuavoRiaThrowable -> {
                        toast(t.msg)
                    }
                }
                btn_buy.isEnabled = true
            }
        })
    }

    /**
     * The invite code is trimmed before sending; on success this method posts PAY_SUCCESS itself,
     * so this activity's payStatus finishes the flow.
     */
    private fun redeemInviteCode() {
        RestClient.get().inviteCodeBuy365(edt_invite_code.text.trim().toString(), companyId, companyName).subscribe(object : Action1<Any?> {
            override fun call(t: Any?) {
                toast("激活成功")
                EventBus.getDefault().post(RxBusUpdateResult(RxBusUpdateResult.PAY_SUCCESS, null))
            }
        }, object : Action1<Throwable?> {
            override fun call(t: Throwable?) {
                when (t) {
                    is QuavoRiaThrowable -> {
                        toast(t.msg)
                    }
                }
                btn_buy.isEnabled = true
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Coming back to this screen re-enables the button; the safe call covers a view that is
        // not available.
        btn_buy?.isEnabled = true
    }

    private fun showPayMode() {
        ly_invite_code.visibility = View.GONE
        ly_price.visibility = View.VISIBLE
        btn_buy.text = "去支付"
    }

    /**
     * Runs on the main thread, because it starts an activity and finishes this one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun payStatus(event: RxBusUpdateResult) {
        if (event.updateType == RxBusUpdateResult.PAY_SUCCESS) {
            // Stores the member flag before leaving, so later screens can read it from PrefsStore.
            PrefsStore.putBoolean(this, PrefsStore.memberKey, true)
            startActivity<FxtConversationListActivity>()
            finish()
        }
    }

    /**
     * Error callback for the type-ahead that ignores every failure.
     */
    private object NoOpErrorHandler : Action1<Throwable> {
        override fun call(t: Throwable?) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; ActivityStack.remove pairs with pushActivity.
        EventBus.getDefault().unregister(this)
        ActivityStack.remove(this)
    }
}
