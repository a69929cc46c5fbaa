/*
 * Shows a full-screen payment choice for one message and starts the matching purchase request. The
 * message id comes from the fragment arguments in onCreate. Each option's click sends that id
 * through RestClient, and the reply goes to the host activity through PaymentCallback. Failures go
 * to handlers that drop them. The callback is set only when the attaching activity implements
 * PaymentCallback; otherwise replies are discarded.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.R
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.data.WechatPayResponse

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout

import io.reactivex.functions.Consumer

class PaymentDialog : DialogFragment() {

    private var callback: PaymentCallback? = null

    /**
     * Null when no arguments or no "messageId" entry were supplied; TextUtils.isEmpty treats null
     * like an empty string, so both payment options then do nothing.
     */
    private var messageId:String? =null

    fun getCallback(): PaymentCallback? {
        return callback
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        if(activity is PaymentCallback){
            callback = activity
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The feature is requested before super because DialogFragment.onActivityCreated sets the
        // dialog's content view, and a feature request made after that is rejected.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        super.onActivityCreated(savedInstanceState)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            messageId = getString("messageId")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_payment, container, false)
        val weChatLayout = view.findViewById<LinearLayout>(R.id.weChatPay)
        val alipayLayout = view.findViewById<LinearLayout>(R.id.aliPay)

        weChatLayout.setOnClickListener {
            if(!TextUtils.isEmpty(messageId)){
                RestClient.get()
                    .wechatPayBuyAnswer(messageId!!)
                    .subscribe(Consumer {
                        callback?.onWechatPaid(it)
                    }, WechatPayErrorHandler)
                // The dialog closes as soon as the request is subscribed, without waiting for the
                // reply, which is handled later by the subscriber above.
                dismiss()
            }
        }
        alipayLayout.setOnClickListener {
            if(!TextUtils.isEmpty(messageId)){
                RestClient.get()
                    .aliPayBuyAnswer(messageId!!)
                    .subscribe(Consumer{
                        callback?.onAlipayOrderInfo(it.orderInfo)
                    }, AliPayErrorHandler)
                dismiss()
            }
        }
        // A click on the root view, outside the two option layouts, closes the dialog without
        // sending any request.
        view.setOnClickListener {
            dismiss()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    public interface PaymentCallback{

        fun onWechatPaid(result: WechatPayResponse)

        fun onAlipayOrderInfo(orderInfo:String)
    }
}
