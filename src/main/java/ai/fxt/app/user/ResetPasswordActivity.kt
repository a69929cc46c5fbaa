/*
 * Runs the forgotten-password screen on top of the shared SMS verification screen: the inherited
 * send-code button calls requestVerifyCode, and the confirm button sends phone, new password and
 * code to the reset endpoint, closing on success.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable

import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import org.jetbrains.anko.toast

class ResetPasswordActivity : SmsVerifyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)
        setupToolbar()
        setTitle("忘记密码")
        bindSendCodeButton()

        bindConfirmButton()
    }

    private fun bindConfirmButton() {
        findViewById<Button>(R.id.btn_confirm).setOnClickListener { submitReset() }
    }

    /**
     * Returns false only for an empty phone; true is returned as soon as the request is sent,
     * before its result is known, so a failed send still counts as requested.
     */
    override fun requestVerifyCode(sendLimit: Int): Boolean {
        val phone = findViewById<EditText>(R.id.edt_phone).text.toString()
        if (isEmptyText(phone)) {
            toast(R.string.phone_no_empty)
            return false
        }
        RestClient.get().captcha(phone).subscribe(
                { result -> this@ResetPasswordActivity.toast(R.string.verify_code_sended) },
                { error -> if (error is QuavoRiaThrowable) this@ResetPasswordActivity.toast(error.msg) }
        )
        return true
    }

    private fun submitReset() {
        val phone = findViewById<EditText>(R.id.edt_phone).text.toString()
        val pwd = findViewById<EditText>(R.id.edt_pwd).text.toString()
        // The code comes from the field with id edt_invite_code. Checks run in order phone,
        // password, code, and only the first empty one is reported.
        val code = findViewById<EditText>(R.id.edt_invite_code).text.toString()
        if (isEmptyText(phone)) {
            toast("请输入手机号")
        } else if (isEmptyText(pwd)) {
            toast("请输入新密码")
        } else if (isEmptyText(code)) {
            toast("请输入验证码")
        } else {
            RestClient.get().resetPassWord(phone, pwd, code).subscribe(
                    {
                        this@ResetPasswordActivity.toast("设置成功")
                        // The screen closes only on success. Errors other than QuavoRiaThrowable
                        // leave it open with no message.
                        finish()
                    },
                    { error -> if (error is QuavoRiaThrowable) this@ResetPasswordActivity.toast(error.msg) }
            )
        }
    }
}
