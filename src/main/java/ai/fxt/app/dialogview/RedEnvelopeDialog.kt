/*
 * Full-screen dialog that asks for a company name and requests coupons for it through
 * RestClient.getCouponsByCompany. On success it shows a toast, opens CouponListActivity and
 * closes. On failure it shows a different toast, re-enables the button and also closes. Window
 * setup and tap-to-dismiss follow the same pattern as PaymentDialog.
 */
package ai.fxt.app.dialogview

import ai.fxt.app.R
import ai.fxt.app.network.RestClient
import ai.fxt.app.user.CouponListActivity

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
import android.widget.Button
import android.widget.EditText

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class RedEnvelopeDialog : DialogFragment() {


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // This is requested before super because DialogFragment.onActivityCreated installs the
        // content view, and a feature request after that is rejected.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        super.onActivityCreated(savedInstanceState)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_red_envelope, container, false)
        val inputCompany = view.findViewById<EditText>(R.id.edtCompany)
        val btnGet = view.findViewById<Button>(R.id.btnGet)

        btnGet.setOnClickListener {
            // The input is trimmed first, so whitespace-only text sends nothing, and " abc " is
            // sent as "abc".
            if(!TextUtils.isEmpty(inputCompany.text.trim().toString())){
                // The button stays disabled while the request is pending, so repeated taps cannot
                // send it more than once.
                btnGet.isEnabled = false
                RestClient.get()
                    .getCouponsByCompany(inputCompany.text.trim().toString())
                    .subscribe({
                        // Each step runs only while the fragment is still attached to an activity,
                        // so a reply that arrives after detaching shows no toast and opens no
                        // screen.
                        activity?.run {
                            toast("领取优惠券成功，请到我的优惠券查看")
                        }
                        activity?.run {
                            startActivity<CouponListActivity>()
                        }
                        dismiss()
                    }, {
                        btnGet.isEnabled = true
                        activity?.run {
                            toast("领取异常，请重试")
                        }
                        dismiss()
                    })
            }
        }


        view.setOnClickListener {
            dismiss()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
