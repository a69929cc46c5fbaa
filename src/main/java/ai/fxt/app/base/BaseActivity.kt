/*
 * Base class for the app's screens. Subclasses that give a page name are counted and timed with
 * MiStatInterface, and each screen gets toolbar setup with an up arrow that finishes it. It also
 * starts payments. An Alipay payment runs on a worker thread, and its result reaches payHandler on
 * the main thread, which shows a toast and, on success, posts a PAY_SUCCESS event through
 * EventBus. For WeChat, this class only sends the request and reads no result itself.
 */
package ai.fxt.app.base

import ai.fxt.app.R
import ai.fxt.app.alipay.PayResult
import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.wxapi.WXPayUtil
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.MenuItem
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xiaomi.mistatistic.sdk.MiStatInterface
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getPageName() is called twice, so an override should return the same value each time.
        if (getPageName() != null) {
            MiStatInterface.recordCountEvent("pageOpen", getPageName())
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including a return from another screen, so a named page is
        // started again each time it comes back to the front.
        if (getPageName() != null) {
            MiStatInterface.recordPageStart(this, getPageName())
        }
    }

    /**
     * The default null keeps a screen out of both the open count and the page timing; subclasses
     * opt in by overriding this.
     */
    open fun getPageName(): String? {
        return null
    }

    open fun getToolbarTitle(): String? {
        return title?.toString()
    }

    /**
     * Uses the layout's toolbar, if it has one, as the action bar with an up arrow. Titles set
     * afterwards through title/setTitle show on it.
     */
    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar) ?: return
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home. Finishing goes back to the previous
        // screen, and returning true ends further handling.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This is true for null and for "", but a string of spaces counts as not empty.
     */
    fun isEmptyText(text: String?): Boolean {
        return TextUtils.isEmpty(text)
    }

    fun isEmpty(text: String?): Boolean {
        return TextUtils.isEmpty(text)
    }

    /**
     * PayTask blocks, so it runs on a new thread; its result map comes back to payHandler.
     */
    fun payAlipay(orderInfo: String) {
        Thread {
            val result = PayTask(this).payV2(orderInfo, true)
            // The message carries no what code, because payHandler takes every message it gets as
            // an Alipay result map.
            val msg = Message()
            msg.obj = result
            payHandler.sendMessage(msg)
        }.start()
    }

    /**
     * WXPayEntryActivity hands the pay result to WXPayUtil.wxapi, so it is set here before the
     * request is sent.
     */
    fun sendWeChatPay(appId: String?, partnerId: String?, prepayId: String?, packageInfo: String?,
                      nonceStr: String?, timestamp: String?, sign: String?) {
        val api = WXAPIFactory.createWXAPI(this, appId)
        api.registerApp(appId)
        WXPayUtil.wxapi = api
        val req = PayReq()
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        req.packageValue = packageInfo
        req.nonceStr = nonceStr
        req.timeStamp = timestamp
        req.sign = sign
        api.sendReq(req)
    }

    /**
     * The handler is bound to the main looper, so handleMessage runs on the UI thread even though
     * payAlipay sends from a worker thread.
     */
    private val payHandler: PayResultHandler = PayResultHandler()

    private inner class PayResultHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            @Suppress("UNCHECKED_CAST")
            val payResult = PayResult(msg.obj as Map<String, String>)
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                toast("支付成功")
                // Only a success posts an event, with a null payload. Failure or cancellation only
                // shows the toast.
                EventBus.getDefault().post(RxBusUpdateResult(RxBusUpdateResult.PAY_SUCCESS, null))
            } else {
                toast("支付失败，请重试")
            }
        }
    }
}
