/*
 * Binds each QuestionAndAnswerInfo to an inflated row: avatar through Glide, title, and content
 * parsed as HTML. Three setters replace the list, the QR-code flag and the coupon flag, and each
 * one redraws all rows. The pay button's label follows the coupon flag, and its tap calls
 * showPaymentDialog on the hosting QuestionListActivity.
 */
package ai.fxt.app.home.adapter

import ai.fxt.app.R
import ai.fxt.app.data.QuestionAndAnswerInfo
import ai.fxt.app.home.question.QuestionListActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.utils.AppUtils
import com.bumptech.glide.Glide

/**
 * The questions and answers of one question thread. An answer (type 1) that is not free carries a
 * button that opens the payment dialog for it. While the customer-service QR code is shown for a
 * screenshot, the pay buttons are hidden.
 */
class QuestionAnswerAdapter : RecyclerView.Adapter<QuestionAnswerAdapter.AnswerViewHolder>() {

    private val items = ArrayList<QuestionAndAnswerInfo>()
    private var qrcodeVisible = false
    private var canUseCoupon = false

    class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView = itemView.findViewById<ImageView>(R.id.imgAvatar)
        val titleView = itemView.findViewById<TextView>(R.id.txtAnswerTitle)
        val contentView = itemView.findViewById<TextView>(R.id.txtAnswerContent)
        val payButton = itemView.findViewById<Button>(R.id.btnPayAnswer)
    }

    fun setQrcodeVisible(visible: Boolean) {
        qrcodeVisible = visible
        notifyDataSetChanged()
    }

    fun setQuestionAnswers(list: List<QuestionAndAnswerInfo>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setCanUseCoupon(canUse: Boolean?) {
        // A null value counts as no coupon.
        canUseCoupon = canUse == true
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        return AnswerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_question_answer, parent, false))
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        Glide.with(context).load(item.avatar).apply(AppUtils.createAvatarOptions(context)).into(holder.avatarView)
        holder.titleView.text = item.title
        holder.contentView.text = AppUtils.parseHtml(item.content)
        // Locked needs type 1, free not true (so null counts as not free) and a non-null id, which
        // the click handler then relies on.
        val locked = item.type == 1 && item.free != true && item.id != null
        holder.payButton.visibility = if (locked && !qrcodeVisible) View.VISIBLE else View.GONE
        holder.payButton.text = if (canUseCoupon) "使用优惠券查看答案" else "付费查看答案"
        // The listener is set even when the button is hidden. The context cast requires the list
        // to live in a QuestionListActivity.
        holder.payButton.setOnClickListener {
            (context as QuestionListActivity).showPaymentDialog(item.id!!)
        }
    }
}
