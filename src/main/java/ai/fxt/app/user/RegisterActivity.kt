/*
 * Runs the paid sign-up screen: a radio group picks WeChat, Alipay or invite-code mode, the
 * company field offers server type-ahead suggestions, and one button starts an order or redeems a
 * code. Each suggestion response refills two lists, names and ids, kept at matching positions.
 * Picking a suggestion sets companyId and companyName, which every purchase request sends. A
 * successful invite-code activation posts a PAY_SUCCESS event that payStatus receives on the main
 * thread to mark the user a member and open the conversation list. Leaving by back, or by up with
 * no parent, logs out and clears the stored user and token.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.session.UserSession
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.home.FxtConversationListActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.network.data.CompanyInfo
import app.info.KeyboardHelper
import app.utils.ActivityStack
import app.utils.AppUtils
import app.utils.PrefsStore
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NavUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import kotlinx.android.synthetic.main.activity_register.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with EventBus from onCreate to onDestroy, so payStatus only receives events while
 * this screen exists.
 */
class RegisterActivity : BaseActivity() {

    // 0 = WeChat, 1 = Alipay, 2 = invite code
    private var payType = 0

    /**
     * Set only when a dropdown suggestion is picked, and cleared at pay time if the field no
     * longer holds the picked name.
     */
    var companyId: String? = null

    /**
     * Holds the field text as of the last buy tap or suggestion pick, and is sent as the company
     * name by every purchase request.
     */
    var companyName: String? = null

    /**
     * Parallel lists: the id at index i belongs to the name at index i, because handleCompanies
     * adds both or neither for each suggestion.
     */
    val companyNames = ArrayList<String>()
    val companyIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        ActivityStack.pushActivity(this)
        setupToolbar()
        setTitle("在线支付")

        // Undone in onDestroy; without the unregister the bus would keep a reference to the
        // finished activity.
        EventBus.getDefault().register(this)

        setupViews()
    }

    /**
     * The WeChat and Alipay paths disable the button before requesting an order, and only their
     * error handlers enable it again, so this turns it back on whenever the screen returns to the
     * front.
     */
    override fun onResume() {
        super.onResume()
        val btnBuy = findViewById<Button>(R.id.btn_buy)
        if (btnBuy != null) {
            btnBuy.isEnabled = true
        }
    }

    private fun setupViews() {
        val txtCustomerServices = findViewById<TextView>(R.id.txt_customer_services)
        txtCustomerServices.visibility = View.VISIBLE
        // The invite-code choice swaps the price panel for the code panel and relabels the button,
        // while both pay choices share showPriceView.
        findViewById<RadioGroup>(R.id.group_pay).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radio_wechat -> {
                    payType = 0
                    showPriceView()
                }
                R.id.radio_alipay -> {
                    payType = 1
                    showPriceView()
                }
                R.id.radio_invite_code -> {
                    payType = 2
                    findViewById<LinearLayout>(R.id.ly_invite_code).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ly_price).visibility = View.GONE
                    findViewById<Button>(R.id.btn_buy).text = "开启法小淘"
                }
            }
        }
        findViewById<Button>(R.id.btn_buy).setOnClickListener {
            // companyName is overwritten from the field on every tap. A picked company's id is
            // kept only while the field still holds its name.
            if (edt_company.text.toString() != companyName) companyId = null
            companyName = edt_company.text.toString()
            // An empty name stops here, before any mode-specific check runs.
            if (isEmptyText(companyName)) {
                toast("请输入企业名称")
            }
            else {
                when (payType) {
                    // The button is disabled before the request so a second tap cannot start
                    // another order; with no WeChat app only a dialog is shown and payType stays
                    // 0.
                    0 -> if (AppUtils.isWeChatInstalled(this)) {
                        btn_buy.isEnabled = false
                        payWithWechat()
                    } else {
                        AppUtils.showMessageDialog(this, "未安装微信，请使用支付宝支付，或者下载安装微信app")
                    }
                    1 -> {
                        btn_buy.isEnabled = false
                        payWithAlipay()
                    }
                    // The code is trimmed before this check and again when sent, so a code of only
                    // spaces counts as empty. This path never disables the button.
                    2 -> if (isEmptyText(edt_invite_code.text.trim().toString())) {
                        toast("请输入激活码")
                    }
                    else {
                        activateInviteCode()
                    }
                }
            }
        }
        findViewById<TextView>(R.id.txt_customer_services).setOnClickListener {
            AppUtils.showServiceDialog(this)
        }

        // A threshold of 1 lets the dropdown appear after a single typed character.
        edt_company.setThreshold(1)
        edt_company.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Every non-empty edit sends a request, and none are cancelled, so whichever
                // response arrives last sets the suggestions. Errors are ignored and the old
                // suggestions stay. Setting the picked name in the item click listener also fires
                // this watcher, sending one more request for that name.
                if (!isEmptyText(editable.toString())) {
                    RestClient.get().companyTypeAhead(editable.toString())
                            .subscribe({ companyInfos -> handleCompanies(companyInfos) }, { })
                }
            }

            private fun handleCompanies(companyInfos: List<CompanyInfo>?) {
                companyNames.clear()
                companyIds.clear()
                if (companyInfos != null) {
                    // Destructures each CompanyInfo by its first two components, bound as id then
                    // name; entries missing either are skipped so the two lists stay aligned.
                    for ((companyId, companyName) in companyInfos)
                        if (companyName != null && companyId != null) {
                            companyNames.add(companyName)
                            companyIds.add(companyId)
                        }
                }
                // A new adapter and click listener are made for every response; the listener reads
                // from the adapter made with it.
                val arrayAdapter = ArrayAdapter<String>(this@RegisterActivity,
                        android.R.layout.simple_list_item_1, companyNames)
                edt_company.setAdapter(arrayAdapter)
                arrayAdapter.notifyDataSetChanged()
                edt_company.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    KeyboardHelper.hideKeyboard(this@RegisterActivity, edt_company)
                    // position indexes the adapter's filtered rows; the picked name finds its id.
                    companyName = arrayAdapter.getItem(position)
                    // The id is found by looking the name up in companyNames, so with duplicate
                    // names the first match wins: names [A, B, A] with ids [1, 2, 3] give id 1 for
                    // either A.
                    companyId = companyIds[companyNames.indexOf(companyName)]
                    edt_company.setText(companyName)
                    // Puts the cursor after the name; a 4-character name puts it at 4.
                    edt_company.setSelection(companyName?.length ?: 0)
                }
            }
        })
    }

    private fun payWithAlipay() {
        // companyId is null here when the name was typed rather than picked; the coupon text is
        // sent untrimmed.
        RestClient.get().buy365ali(companyId, companyName, edt_coupon.text.toString())
                .subscribe(
                        { aliPayResponse ->
                            val orderInfo = aliPayResponse.orderInfo
                            payAlipay(orderInfo)
                        },
                        { error ->
                            if (error is QuavoRiaThrowable) this@RegisterActivity.toast(error.msg)
                            // Only failure re-enables the button here; after success it stays
                            // disabled until onResume.
                            btn_buy.isEnabled = true
                        }
                )
    }

    private fun payWithWechat() {
        RestClient.get().buy365wechat(companyId, companyName, edt_coupon.text.toString())
                .subscribe(
                        { wechatPayResponse -> sendWeChatPay(wechatPayResponse.appId, wechatPayResponse.partnerId, wechatPayResponse.prepayId, wechatPayResponse.packageInfo, wechatPayResponse.nonceStr, wechatPayResponse.timestamp, wechatPayResponse.sign) },
                        { error ->
                            if (error is QuavoRiaThrowable) this@RegisterActivity.toast(error.msg)
                            btn_buy.isEnabled = true
                        }
                )
    }

    private fun activateInviteCode() {
        // On success the PAY_SUCCESS event posted here reaches payStatus in this same activity,
        // since it is registered until onDestroy.
        RestClient.get().inviteCodeBuy365(edt_invite_code.text.trim().toString(), companyId, companyName)
                .subscribe(
                        {
                            this@RegisterActivity.toast("激活成功")
                            EventBus.getDefault().post(RxBusUpdateResult(RxBusUpdateResult.PAY_SUCCESS, null))
                        },
                        { error ->
                            if (error is QuavoRiaThrowable) this@RegisterActivity.toast(error.msg)
                            btn_buy.isEnabled = true
                        }
                )
    }

    /**
     * Shared by both pay modes: hides the code panel, shows the price and relabels the button.
     */
    private fun showPriceView() {
        findViewById<LinearLayout>(R.id.ly_invite_code).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ly_price).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_buy).text = "去支付"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Goes up to the declared parent when one exists; with none it logs out, as back does.
            android.R.id.home -> {
                val upIntent = NavUtils.getParentActivityIntent(this)
                if (upIntent != null) {
                    NavUtils.navigateUpFromSameTask(this)
                } else {
                    logoutToLogin()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed finishes this screen first; the logout request then runs and closes
        // the task when it completes.
        logoutToLogin()
    }

    private fun logoutToLogin() {
        // Both outcomes clear the saved user and token and finish every activity in the task, so a
        // failed logout request still signs the user out locally.
        RestClient.get().logout().subscribe(
                {
                    UserSession.saveUser(null)
                    PrefsStore.putString(this, PrefsStore.tokenKey, "")

                    ActivityCompat.finishAffinity(this)
                },
                { error ->
                    UserSession.saveUser(null)
                    PrefsStore.putString(this, PrefsStore.tokenKey, "")

                    ActivityCompat.finishAffinity(this)
                }
        )
    }

    /**
     * MAIN delivery keeps the UI calls here on the main thread; update types other than
     * PAY_SUCCESS are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun payStatus(event: RxBusUpdateResult) {
        if (event.updateType == RxBusUpdateResult.PAY_SUCCESS) {
            PrefsStore.putBoolean(this, PrefsStore.memberKey, true)
            // The conversation list is started first, then ActivityStack.finishAll runs while this
            // activity is still pushed, since it is removed only in onDestroy.
            startActivity<FxtConversationListActivity>()
            ActivityStack.finishAll()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the register and pushActivity calls made in onCreate.
        EventBus.getDefault().unregister(this)
        ActivityStack.remove(this)
    }
}
