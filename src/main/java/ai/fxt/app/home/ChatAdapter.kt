/*
 * Shows a live Realm collection of chat messages in a RecyclerView, picking a layout and holder
 * class from each message's messageType. getItemViewType passes that type to onCreateViewHolder,
 * which maps it to one of three holders. onBindViewHolder then branches on the holder's class, so
 * both mappings must change together. Text messages whose from equals selfFrom show on the right;
 * others show on the left as HTML with routed links and an optional countdown. Long-pressing
 * either text bubble copies it through the shared clipboard fields, and tapping a knowledge card
 * opens KnowledgeCardActivity.
 */
package ai.fxt.app.home

import ai.fxt.app.R
import ai.fxt.app.config.AppConfig
import ai.fxt.app.database.model.ChatMessage
import ai.fxt.app.home.card.KnowledgeCardActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.info.KeyboardHelper
import app.utils.DateUtils
import utils.LinkClickMovementMethod
import app.utils.LinkRouter
import utils.LinkSpan
import cn.iwgang.countdownview.CountdownView
import com.bumptech.glide.Glide
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Passing true lets the base adapter refresh rows when the Realm collection changes, so data must
 * be a managed, live collection.
 */
class ChatAdapter(val context: Context, data: OrderedRealmCollection<ChatMessage>) : RealmRecyclerViewAdapter<ChatMessage, RecyclerView.ViewHolder>(data, true) {

    /**
     * A message whose from equals this value is drawn as the user's own, on the right; any other
     * value goes on the left.
     */
    private val selfFrom = 1
    private var realm = Realm.getDefaultInstance()
    /**
     * Read once at construction and used only to size knowledge card images.
     */
    private val screenWidth = KeyboardHelper.getScreenWidth(context)
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Shared by every row's long-press handler; it holds the last ClipData put on the clipboard.
     */
    var clip: ClipData? = null
    /**
     * Any viewType other than TYPE_TEXT and TYPE_KNOWLEDGE_CARD reuses the simple text layout with
     * SimpleTextViewHolder, so unknown types still get a row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == AppConfig.TYPE_TEXT) {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_chat_simple_text, parent, false);
            return TextMessageViewHolder(view);
        } else if (viewType == AppConfig.TYPE_KNOWLEDGE_CARD) {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_chat_knowledge_card, parent, false);
            return KnowledgeCardViewHolder(view);
        } else {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_chat_simple_text, parent, false);
            return SimpleTextViewHolder(view);
        }

    }

    /**
     * Holders are recycled, so each branch first hides both bubbles and the countdown, then shows
     * only what this message needs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val message = data!!.get(position)
        if (holder is TextMessageViewHolder) {
            holder.leftText.visibility = View.GONE
            holder.rightText.visibility = View.GONE
            holder.countdownLayout.visibility = View.GONE
            // With a null or unparsable createDate the header still shows, but its text is null
            // and so appears empty.
            if (message.showDate) {
                holder.dateText.visibility = View.VISIBLE
                holder.dateText.text = with(DateUtils) { message.createDate?.parseIsoDate()?.formatTimeAgo() }
            } else {
                holder.dateText.visibility = View.GONE
            }
            // A missing textMessage or content falls back to a fixed placeholder string.
            var content = message.textMessage?.content ?: "[未知消息]"
            if (message.from == selfFrom) {
                holder.rightText.text = content
                holder.rightText.visibility = View.VISIBLE
                // The listener captures content from this bind, so a long-press copies the raw
                // text as stored.
                holder.rightText.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(p0: View?): Boolean {
                        clip = ClipData.newPlainText("Label", content)
                        clipboardManager?.let {
                            it.primaryClip = clip
                        }
                        context.toast("复制成功")
                        return true;
                    }

                })

            } else {
                holder.leftText.visibility = View.VISIBLE
                // Html.fromHtml collapses plain newlines into spaces, so they become <br> first to
                // keep line breaks.
                content = content.replace("\n", "<br>");
                holder.leftText.text = Html.fromHtml(content)
                //将url的文本替换一下，支持跳转
                val str = holder.leftText.text
                val style = SpannableString(str)
                // Each URLSpan made from an anchor tag is removed and replaced, over the same
                // start and end, by a LinkSpan with the same url.
                for (url in style.getSpans(0, style.length, URLSpan::class.java)) {
                    val start = style.getSpanStart(url)
                    val end = style.getSpanEnd(url)
                    style.removeSpan(url)
                    style.setSpan(LinkSpan(url.url), start, end, 0)
                }
                holder.leftText.text = style
                // Link taps are handed to LinkRouter.route with the tapped url.
                holder.leftText.movementMethod = LinkClickMovementMethod(object : LinkClickMovementMethod.OnLinkClickListener {
                    override fun onLinkClick(url: String) {
                        LinkRouter.route(context, url)
                    }
                })
                // Null when createDate is missing or cannot be parsed.
                val elapsedMills = with(DateUtils) { message.createDate?.parseIsoDate()?.formatElapsedMillis() }
                // countDown is in minutes and becomes milliseconds: 5 gives 300000. A null
                // countDown counts as 0.
                val totalTime = (message.textMessage?.countDown ?: 0) * 60 * 1000
                // Remaining milliseconds: with countDown 5 and 120000 elapsed, 300000 - 120000 =
                // 180000.
                val time = totalTime.toLong() - (elapsedMills?.toLong() ?: 0L)
                // The countdown is shown only while elapsed time has not passed the total. An
                // exact match still shows it, starting at 0. A missing or unparsable createDate
                // hides it.
                if (elapsedMills == null || elapsedMills.toLong() > totalTime.toLong()) {
                    holder.countdownLayout.visibility = View.GONE
                } else {
                    holder.countdownLayout.visibility = View.VISIBLE
                    // Counts down from the remaining time, not the full total, so a rebind resumes
                    // where the real clock is.
                    holder.countdownView.start(time)
                    holder.countdownView.setOnCountdownEndListener(object : CountdownView.OnCountdownEndListener {
                        override fun onEnd(countdownView: CountdownView?) {
                            // Once it ends the layout stays hidden until the row is bound again.
                            countdownView!!.stop()
                            holder.countdownLayout.visibility = View.GONE
                        }

                    })
                }
                // Unlike the right bubble, this uses the TextView's current text, which is the
                // parsed HTML and not the stored content.
                holder.leftText.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(p0: View?): Boolean {
                        // This copies the text as shown, without the markup.
                        clip = ClipData.newPlainText("Label", holder.leftText.text.toString())
                        clipboardManager?.let {
                            it.primaryClip = clip
                        }
                        context.toast("复制成功")
                        return true;
                    }

                })
            }
        } else if (holder is SimpleTextViewHolder) {
            holder.leftText.visibility = View.GONE
            holder.rightText.visibility = View.GONE
            holder.countdownLayout.visibility = View.GONE
            var content = message.textMessage?.content ?: "[未知消息]"
            if (message.from == selfFrom) {
                holder.rightText.text = content
                holder.rightText.visibility = View.VISIBLE

            } else {
                holder.leftText.visibility = View.VISIBLE
                // Received messages of unknown types show a fixed notice instead of their content;
                // the user's own ones still show their text.
                holder.leftText.text = "[当前版本不支持查看此消息，请更新至新版法小淘app]"
            }
        } else {
            if (holder is KnowledgeCardViewHolder) {
                if (message.showDate) {
                    holder.dateView.visibility = View.VISIBLE
                    holder.dateView.text = with(DateUtils) { message.createDate?.parseIsoDate()?.formatTimeAgo() }
                } else {
                    holder.dateView.visibility = View.GONE
                }
                val cardMsg = message.knowledgeMessage
                // Shadows the field: the card is treated as the screen width minus 32dp. With a
                // 1080px screen at 3x density that is 1080 - 96 = 984, so the height is (984 /
                // 2.5).toInt() = 393.
                val screenWidth = screenWidth - context.dip(32)
                val layoutParams = holder.cardImage.layoutParams
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = (screenWidth / 2.5).toInt()
                holder.cardImage.layoutParams = layoutParams
                // pictureUrl is null when knowledgeMessage is absent.
                Glide.with(context).load(cardMsg?.pictureUrl).into(holder.cardImage)

                holder.titleText.text = cardMsg?.title
                holder.contentText.text = cardMsg?.content
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        // The card screen opens only when the id is non-empty, and it gets the id
                        // as the "cardId" extra.
                        if (!TextUtils.isEmpty(cardMsg?.id)) {
                            context.startActivity<KnowledgeCardActivity>("cardId" to cardMsg?.id!!)
                        }
                    }

                })
            }
        }

    }

    /**
     * Holder for message types without their own layout; it shares the simple text layout with
     * TextMessageViewHolder.
     */
    class SimpleTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val leftText = itemView.findViewById<TextView>(R.id.txt_content_left)
        val rightText = itemView.findViewById<TextView>(R.id.txt_content_right)
        private val dateText = itemView.findViewById<TextView>(R.id.txt_date)
        private val countdownView = itemView.findViewById<CountdownView>(R.id.countdown_view)
        val countdownLayout = itemView.findViewById<LinearLayout>(R.id.ly_countdown)

    }

    /**
     * Views of the knowledge card layout: date, banner image, title and body.
     */
    class KnowledgeCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateView = itemView.findViewById<TextView>(R.id.cardDate)
        val cardImage = itemView.findViewById<ImageView>(R.id.cardImage)
        val titleText = itemView.findViewById<TextView>(R.id.cardTitle)
        val contentText = itemView.findViewById<TextView>(R.id.cardContent)
    }

    /**
     * Holds both bubbles, the date header and the countdown views, which onBindViewHolder shows or
     * hides each bind.
     */
    class TextMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val leftText = itemView.findViewById<TextView>(R.id.txt_content_left)
        val rightText = itemView.findViewById<TextView>(R.id.txt_content_right)
        val dateText = itemView.findViewById<TextView>(R.id.txt_date)
        val countdownView = itemView.findViewById<CountdownView>(R.id.countdown_view)
        val countdownLayout = itemView.findViewById<LinearLayout>(R.id.ly_countdown)
    }

    /**
     * messageType is returned unchanged, so it must equal the AppConfig constants to get the text
     * or card layouts.
     */
    override fun getItemViewType(position: Int): Int {
        return data!!.get(position).messageType
    }

    /**
     * createDate of the newest message, or "" when there is none.
     */
    fun lastCreateDate(): String {
        val list = data
        // The last index counts as newest, so this depends on the collection being sorted oldest
        // first; a null createDate also gives "".
        return if (list == null || list.isEmpty()) "" else list[list.size - 1]?.createDate ?: ""
    }

}
