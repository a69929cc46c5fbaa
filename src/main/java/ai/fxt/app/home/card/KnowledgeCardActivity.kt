/*
 * Shows one knowledge card fetched by the id in the launching intent's "cardId" extra. onCreate
 * sets up the views and the two click targets, then starts a single request. The request's success
 * handler stores the card, fills the picture, title, content and HTML solution, and shows or hides
 * the lock mask and the banner from the response. The pending request is kept in a field so that
 * onDestroy can unsubscribe it.
 */
package ai.fxt.app.home.card

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.data.KnowledgeCard
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.user.BuyProductActivity
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_knowledge_card.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import rx.Subscription
import app.utils.AppUtils

class KnowledgeCardActivity : BaseActivity() {

    /**
     * Set only by the success handler, and populateViews reads it with safe calls, so a missing
     * card passes null to the views.
     */
    private var card: KnowledgeCard? = null
    private var cardId: String? = null
    /** The card request, dropped if the screen closes before it answers. */
    private var request: Subscription? = null

    fun setCard(value: KnowledgeCard?) {
        card = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge_card)
        setupToolbar()
        title = "法小淘知识卡片"

        cardId = intent.getStringExtra("cardId")

        bindClickListeners()

        //Load the knowledge card data rest service
        loadKnowledgeCard()
    }


    /**
     * Both targets open the purchase screen and finish this one, so leaving the purchase screen
     * does not return here.
     */
    private fun bindClickListeners() {
        banner.setOnClickListener {
            startActivity<BuyProductActivity>()
            finish()
        }

        btn_unlock.setOnClickListener {
            startActivity<BuyProductActivity>()
            finish()
        }
    }

    private fun loadKnowledgeCard() {
        // The non-null assertion below relies on this check. When isEmpty reports the id as empty,
        // no request is made and the views keep their layout defaults.
        if (!isEmpty(cardId)) {
            request = RestClient.get().getKnowledgeDetail(cardId!!)
                    .subscribe(
                            {
                                setCard(it.knowledgeCard)
                                populateViews()
                                // Only a permission of exactly 1 hides the lock mask. Any other
                                // value, such as 0 or 2, leaves the card covered.
                                if (it.permission == 1) {
                                    lock_mask.visibility = View.GONE
                                } else {
                                    lock_mask.visibility = View.VISIBLE
                                }
                                // An empty banner URL hides the banner, which also removes that
                                // route to the purchase screen.
                                if (isEmpty(it.bannerUrl)) {
                                    banner.visibility = View.GONE
                                } else {
                                    banner.visibility = View.VISIBLE
                                    Glide.with(this@KnowledgeCardActivity)
                                            .load(it.bannerUrl)
                                            .into(banner)
                                }
                            },
                            {
                                // Only QuavoRiaThrowable errors reach the user; any other failure
                                // leaves the screen as it was.
                                if (it is QuavoRiaThrowable) {
                                    toast(it.msg)
                                }
                            }
                    )
        }
    }

    private fun populateViews() {
        Glide.with(this@KnowledgeCardActivity)
                .load(card?.pictureUrl)
                .into(cardPicture)
        txt_title.text = card?.title
        content.text = card?.content

        // Line breaks become HTML breaks before the solution is rendered as HTML
        val solution = card?.solution?.replace("\n", "<br>")

        txt_solution.text = AppUtils.parseHtml(solution)
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.unsubscribe()
    }
}
