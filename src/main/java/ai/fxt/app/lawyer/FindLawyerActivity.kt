/*
 * Collects a request for a lawyer. The province list is fetched into the shared UserSession. The
 * user picks a province and city through a RegionPicker, whose choice comes back through
 * onRegionSelected and is held in fields. The send button validates the contact fields and posts
 * them with those codes and the region names. The picker can only open after the province request
 * has stored its result.
 */
package ai.fxt.app.lawyer

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.data.Province
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.session.UserSession
import android.os.Bundle
import kotlinx.android.synthetic.main.actvity_find_lawyer.*
import org.jetbrains.anko.toast
import rx.functions.Action1
import app.utils.AppUtils
import widget.RegionPicker

class FindLawyerActivity : BaseActivity(), RegionPicker.OnRegionSelectListener {
    private var picker: RegionPicker? = null
    /**
     * Set by onRegionSelected and null until the user picks a region; the send check relies on
     * this null.
     */
    private var provinceCode: String? = null
    private var cityCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actvity_find_lawyer)
        setupToolbar()
        title = "我要找律师"

        loadProvinces()
        initRegionPicker()
        setupListeners()
    }

    private fun initRegionPicker() {
        picker = RegionPicker(this)
        picker?.onRegionSelectListener = this
    }

    private fun setupListeners() {
        txt_region.setOnClickListener {
            // If the province request failed or has not finished, the tap does nothing, because
            // ErrorSubscriber drops the error and nothing retries.
            if (UserSession.provinces != null) {
                picker?.show(txt_region, UserSession.provinces!!, bottom)
            }
        }

        btn_send.setOnClickListener {
            val name = edt_name.text.trim().toString()
            val phone = edt_phone.text.trim().toString()
            val content = edt_content.text.trim().toString()
            // Region text is "<province> <city>"
            val region = txt_region.text.split(" ")

            // Checks run in this order and only the first failure is shown; for example, an empty
            // region together with an empty name shows just the region toast.
            when {
                isEmpty(provinceCode) -> toast("请选择地域")
                isEmpty(name) -> toast("请填写联系人")
                isEmpty(phone) -> toast("请填写联系电话")
                !AppUtils.isPhoneNumber(phone) -> toast("请输入正确的手机号")
                isEmpty(content) -> toast("请填写需求")
                else -> {
                    // Disabled to block duplicate submits while the request runs. It is re-enabled
                    // only on failure, since success closes the screen.
                    btn_send.isEnabled = false
                    RestClient.get().findLawyer(content, phone, name, provinceCode!!, cityCode!!, region[0], region[1])
                            .subscribe({
                                toast("提交成功")
                                finish()
                            }, {
                                btn_send.isEnabled = true
                                // Errors of any other type re-enable the button but show no
                                // message.
                                if (it is QuavoRiaThrowable) toast(it.msg)
                            })

                }
            }
        }
    }

    private fun loadProvinces() {
        RestClient.get().provinces().subscribe(ProvinceSubscriber, ErrorSubscriber)
    }

    override fun onRegionSelected(provinceCode: String?, cityCode: String?) {
        this.provinceCode = provinceCode
        this.cityCode = cityCode
    }

    /**
     * As singleton objects these subscribers hold no reference to the activity, so results go to
     * the shared UserSession instead of to screen fields.
     */
    private object ProvinceSubscriber : Action1<List<Province>> {
        override fun call(provinces: List<Province>) {
            saveProvinces(provinces)
        }

        private fun saveProvinces(items: List<Province>) {
            UserSession.provinces = items
        }
    }

    private object ErrorSubscriber : Action1<Throwable> {
        override fun call(error: Throwable) {
            ignoreError(error)
        }

        // Failures while loading provinces are ignored.
        private fun ignoreError(t: Throwable) {
        }
    }
}
