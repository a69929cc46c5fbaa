/*
 * Base screen for phone verification. A send-code button checks the phone field and asks the
 * subclass to request a code. If that succeeds, the button turns into a 60-second countdown. The
 * click handler and the timer share the button view and the countdown field, and onDestroy cancels
 * any running timer.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import org.jetbrains.anko.toast
import app.utils.AppUtils

abstract class SmsVerifyActivity : BaseActivity() {

    private var sendCount: Int = 0
    private var countdown: CountDownTimer? = null
    val sendLimit = 1

    /**
     * Subclasses call this after setting a layout that holds btn_sms_verify_code and edt_phone; an
     * invalid trimmed number stops with a toast before any request.
     */
    protected fun bindSendCodeButton() {
        findViewById<TextView>(R.id.btn_sms_verify_code).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                val phoneNumber = findViewById<EditText>(R.id.edt_phone).text.trim().toString()
                if (!AppUtils.isPhoneNumber(phoneNumber)) {
                    toast("请输入正确的手机号")
                    return
                }
                sendCount++
                if (requestVerifyCode(sendLimit)) {
                    startCountdown()
                }
            }
        })
    }

    protected abstract fun requestVerifyCode(sendLimit: Int): Boolean

    private fun startCountdown() {
        // Ticks every second for 60 s; integer division shows 59500 ms left as "59 s", and each
        // tick keeps the button disabled until onFinish.
        countdown = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.btn_sms_verify_code).setEnabled(false)
                findViewById<TextView>(R.id.btn_sms_verify_code).text = (millisUntilFinished / 1000).toString() + " s"
                findViewById<TextView>(R.id.btn_sms_verify_code).setBackgroundColor(ContextCompat.getColor(this@SmsVerifyActivity, R.color.login_text_color))
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.btn_sms_verify_code).setText(R.string.get_verify_code)
                findViewById<TextView>(R.id.btn_sms_verify_code).setEnabled(true)
                findViewById<TextView>(R.id.btn_sms_verify_code).setBackgroundColor(ContextCompat.getColor(this@SmsVerifyActivity, R.color.main_blue))
                if (sendCount > 0) {
                }
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later ticks from touching the button of a destroyed screen.
        countdown?.cancel()
    }
}
