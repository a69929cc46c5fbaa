/*
 * Shows a full-screen dialog for sharing the app as a web page to WeChat friends or WeChat Moments
 * through ShareSDK. Picking either option builds share parameters with the round launcher icon, a
 * fixed title, text and link, then passes them to the chosen platform and closes the dialog.
 * Cancel hides the soft keyboard before dismissing. A tap anywhere else on the root view just
 * dismisses.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.R
import app.info.KeyboardHelper

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

/**
 * @ 描述 :分享APP dialog
 */
class ShareAppDialog : DialogFragment() {

    private lateinit var cancelShareText: TextView

    override fun onActivityCreated(bundle: Bundle?) {
        // Same order as the promotion dialog: the no-title feature must be requested before the
        // base call sets the content view.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        super.onActivityCreated(bundle)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_share, container, false)
        cancelShareText = view.findViewById(R.id.txt_cancel_share)
        val wechat: TextView = view.findViewById(R.id.txt_share_wechat)
        val wechatMoments: TextView = view.findViewById(R.id.txt_share_wechatmomments)

        cancelShareText.setOnClickListener {
            //隐藏软键盘
            KeyboardHelper.hideKeyboard(this, cancelShareText)
            dismiss()
        }
        // The platform is chosen by the name constant of the ShareSDK platform class, which
        // getPlatform resolves later.
        wechat.setOnClickListener { shareToPlatform(Wechat.NAME) }

        wechatMoments.setOnClickListener {
            shareToPlatform(WechatMoments.NAME)
        }
        // Child views that have their own click listeners take their own taps, so only taps on the
        // root itself reach this handler.
        view.setOnClickListener {
            dismiss()
        }
        return view
    }

    private fun shareToPlatform(platform: String) {
        val sp = Platform.ShareParams()
        // The icon is decoded again on every share and becomes the thumbnail of the shared web
        // page.
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round)
        sp.shareType = Platform.SHARE_WEBPAGE
        sp.setImageData(bitmap)
        sp.title = "推荐你一个帮得上忙的智能律师朋友"
        sp.text = "可不限次数法律问答的示例法小淘APP上线"
        sp.url = "http://app.example/app?source=appShare"

        ShareSDK.getPlatform(platform).share(sp)
        // The dialog closes right after the share is handed off and does not wait for a success or
        // failure result.
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
