/*
 * Shows a full-screen, untitled dialog with the current promotion's title and content, taken from
 * the user session. It offers a close button and a pay button. Both buttons set the first-login
 * preference to true before dismissing. Pay also opens the product purchase screen.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.R
import ai.fxt.app.base.App
import ai.fxt.app.session.UserSession
import ai.fxt.app.user.BuyProductActivity
import app.utils.PrefsStore
import org.jetbrains.anko.startActivity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * @ 描述 :promotion dialog
 */
class PromotionsDialog : DialogFragment() {

    override fun onActivityCreated(bundle: Bundle?) {
        // The feature request has to come before super.onActivityCreated, because that call sets
        // the dialog's content view, and Android rejects window features requested after content
        // is set.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        super.onActivityCreated(bundle)
        // A transparent window background lets the layout draw its own shape, and MATCH_PARENT in
        // both directions makes the dialog cover the whole screen.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_promotion, container, false)

        val title: TextView = view.findViewById(R.id.tv_title)
        val close: ImageView = view.findViewById(R.id.iv_close)

        val payBtn: Button = view.findViewById(R.id.btn_pay)
        val content: TextView = view.findViewById(R.id.tv_content)
        // The promotion may be null, and then both text views are given null text and show
        // nothing.
        val promotion = UserSession.promotion
        title.text = promotion?.title
        content.text = promotion?.content

        close.setOnClickListener {
            PrefsStore.putBoolean(App.instance(), PrefsStore.firstLoginKey, true)
            dismiss()
        }
        payBtn.setOnClickListener {
            PrefsStore.putBoolean(App.instance(), PrefsStore.firstLoginKey, true)
            // If the fragment is no longer attached, activity is null and no screen opens, but the
            // preference is still written and the dialog is dismissed.
            activity?.startActivity<BuyProductActivity>()
            dismiss()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
