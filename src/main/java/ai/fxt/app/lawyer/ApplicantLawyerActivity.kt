/*
 * Shows one lawyer order with the lawyers who applied to it, and lets the user ask the service to
 * call a chosen lawyer. onCreate reads the "id" extra, attaches an ApplicantAdapter to the
 * recycler view, then requests the order detail. The success handler stores the order, fills the
 * region and content, and either shows an empty hint or hands the applicants and the order id to
 * the adapter. Each row's call button asks for confirmation before sending the order id and that
 * lawyer's id to the contact request.
 */
package ai.fxt.app.lawyer

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.network.data.ApplicantInfo
import ai.fxt.app.network.data.LawyerOrderDetailResponse
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_applicant.*
import org.jetbrains.anko.toast
import app.utils.AppUtils

class ApplicantLawyerActivity : BaseActivity() {

    /**
     * Held only for bindOrderInfo, and null until the detail request succeeds.
     */
    private var lawyerOrder: LawyerOrderDetailResponse? = null
    private var adapter: ApplicantAdapter? = null

    fun setLawyerOrder(value: LawyerOrderDetailResponse?) {
        lawyerOrder = value
    }

    fun getAdapter(): ApplicantAdapter? = adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_applicant)
        setupToolbar()
        title = "订单详情"

        val id = intent.getStringExtra("id")

        // The adapter must exist before loadApplicants runs, because the success handler reaches
        // it through getAdapter.
        setupRecyclerView()
        loadApplicants(id)
    }

    private fun setupRecyclerView() {
        adapter = ApplicantAdapter(this@ApplicantLawyerActivity)
        with(recycler_view) {
            layoutManager = LinearLayoutManager(this@ApplicantLawyerActivity)
            // Inside with, a bare adapter would name the RecyclerView's own property, so the
            // qualified this is needed to pick the activity's field.
            adapter = this@ApplicantLawyerActivity.adapter
        }
    }

    private fun bindOrderInfo() {
        // For example, a province "A" and a city "B" give the region "A B".
        txt_region.text = "${lawyerOrder?.provinceName} ${lawyerOrder?.cityName}"
        txt_content.text = lawyerOrder?.content
    }

    private fun loadApplicants(id: String) {
        RestClient.get().lawyerOrderDetail(id)
            .subscribe (
                    {
                        setLawyerOrder(it)
                        bindOrderInfo()

                        it.applicantInfos.let { applicantInfos ->
                            if (applicantInfos.isNullOrEmpty()) {
                                txt_hint.setText("暂无律师应征")
                            }else {
                                // it.id, the order id from the response, is the value that later
                                // call requests send.
                                getAdapter()?.updateApplicants(applicantInfos!!, it.id)
                            }
                        }
                    },
                    {
                        if (it is QuavoRiaThrowable) {
                            toast(it.msg)
                        }
                    }
            )
    }

    class ApplicantAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var context: Context = context
        /**
         * Owned by the adapter and replaced as a whole by updateApplicants. Bind positions index
         * straight into it.
         */
        private val applicants: ArrayList<ApplicantInfo> = arrayListOf()
        private var orderId: String? = null

        override fun getItemCount(): Int {
            return applicants.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_applicant_lawyer, parent, false)
            return ApplicantViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ApplicantViewHolder) {
                val info = applicants[position]
                //Using Glide to load image
                Glide.with(context)
                        .load(info.avatar)
                        .apply(AppUtils.createLauncherOptions())
                        .into(holder.getAvatar())
                holder.getName().setText(info.name)
                holder.getLawFirm().setText(info.lawFirmName)
                // Holders are recycled, so both branches set visibility. Setting only one would
                // carry the badge over to other rows.
                if (info.preference) {
                    holder.getExcellent().visibility = View.VISIBLE
                } else {
                    holder.getExcellent().visibility = View.GONE
                }
                // A new listener on each bind captures this row's info, so a recycled button calls
                // the lawyer now shown.
                holder.getCallButton().setOnClickListener {
                    // Confirm before the service rings both the user and the lawyer
                    AlertDialog.Builder(context)
                            .setMessage("法小淘将同时拨通双方电话，是否现在方便接听 ")
                            .setPositiveButton("确定") { _, _ ->
                                // orderId is the value passed to the latest updateApplicants. The
                                // user is told once the service has placed the call.
                                RestClient.get().contactLawyer(orderId, info.id)
                                        .subscribe(
                                                {
                                                    context.toast("拨打成功请等待")
                                                },
                                                {
                                                    // A QuavoRiaThrowable shows its own message, and any
                                                    // other failure shows a generic retry message.
                                                    context.toast(if (it is QuavoRiaThrowable) it.msg else "拨打失败，请重试")
                                                }
                                        )
                            }
                            .setNegativeButton("取消") { _, _ ->

                            }
                            .create()
                            .show()
                }
            }
        }


        /**
         * Clearing before adding means a second call leaves only the new list. The stored orderId
         * is shared by every row's call button.
         */
        fun updateApplicants(info: List<ApplicantInfo>, orderId: String?) {
            this@ApplicantAdapter.applicants.clear()
            this@ApplicantAdapter.applicants.addAll(info)
            this.orderId = orderId
            notifyDataSetChanged()
        }


        /**
         * Each child view is looked up once, when the holder is created, so binding does not
         * repeat findViewById.
         */
        class ApplicantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun getAvatar(): ImageView = avatarView
            fun getName(): TextView = nameView
            fun getExcellent(): TextView = excellentView
            fun getLawFirm(): TextView = lawFirmView
            fun getCallButton(): ImageView = callButton

            private var avatarView: ImageView = itemView.findViewById(R.id.img_avatar)
            private var nameView: TextView = itemView.findViewById(R.id.txt_name)
            private var excellentView: TextView = itemView.findViewById(R.id.txt_excellent)
            private var lawFirmView: TextView = itemView.findViewById(R.id.txt_law_firm)
            private var callButton: ImageView = itemView.findViewById(R.id.call_lawyer)
        }
    }


}
