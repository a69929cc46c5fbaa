/*
 * Shows a paged list of knowledge cards from the network with pull-to-refresh and load-more.
 * onCreate opens a Realm instance, builds the adapter around it, wires the swipe and scroll
 * listeners, then requests page 1. loadCards is the single path for fetching: page 1 replaces the
 * adapter's items, while higher pages append. pageNumber is shared between refresh, which resets
 * it to 1, and onLoadMore, which advances it. onDestroy closes the Realm and removes the activity
 * from ActivityStack.
 */
package ai.fxt.app.home.card

import app.info.KeyboardHelper
import ui.LoadMoreHelper
import ai.fxt.app.R
import ai.fxt.app.adapter.BaseListAdapter
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.data.KnowledgeCard
import ai.fxt.app.database.dao.KnowledgeCardDao
import ai.fxt.app.network.RestClient
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_knowledge_list.*
import app.utils.ActivityStack
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import widget.LoadMoreListener
import kotlin.properties.Delegates

/**
 * 知识卡片列表
 */
class KnowledgeCardListActivity : BaseActivity(), LoadMoreListener {
    override fun getPageName(): String? = getString(R.string.pageNameKonwledgeList)

    private var pageNumber = 1

    private var realm: Realm by Delegates.notNull()

    private var adapter: KnowledgeCardAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge_list)
        setupToolbar()

        title = "每日知识"

        ActivityStack.pushActivity(this)
        // The Realm must be open before setupViews, because the adapter is constructed with it.
        realm = Realm.getDefaultInstance()
        setupViews()
        setupRefresh()
        loadCards(pageNumber)
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every visible row when the activity returns to the foreground.
        adapter?.notifyDataSetChanged()
    }

    private fun setupViews() {
        adapter = KnowledgeCardAdapter(realm)
        swipeView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, android.R.color.white))
        swipeView.setColorSchemeColors(ContextCompat.getColor(this, R.color.main_blue))

        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false

        LoadMoreHelper.attach(scrollView, this)
    }

    private fun setupRefresh() {
        swipeView.setOnRefreshListener {
            // Resetting to 1 makes the next load-more request page 2 again.
            pageNumber = 1
            loadCards(pageNumber)
        }
    }

    private fun loadCards(page: Int) {
        // Failures go to ErrorHandler, so only QuavoRiaThrowable errors reach the user. In that
        // case the refresh spinner and the loading-more state are not cleared here.
        RestClient.get().getKnowledgeCardList(page).subscribe({ response ->
            swipeView?.isRefreshing = false
            cardCount.text = "共" + response.totalCount + "篇"
            // Page 1 comes from onCreate or a refresh, so it discards the old list instead of
            // appending to it.
            if (page == 1) {
                adapter?.replaceCards(response.knowledgeCards)
            } else {
                adapter?.appendCards(response.knowledgeCards)
            }
            adapter?.setLoadingMore(false)

            // This check runs on every page, not only the first.
            if (response.knowledgeCards.isEmpty()) {
                adapter?.setShowEmpty(true)
            }
        }, ErrorHandler)
    }

    override fun onLoadMore() {
        // The page counter is advanced before the request, so it already names the page being
        // fetched.
        pageNumber++
        loadCards(pageNumber)
        adapter?.setLoadingMore(true)
    }

    inner class KnowledgeCardAdapter(realm: Realm) : BaseListAdapter<KnowledgeCard>() {
        private val CARD_VIEW_TYPE = 0

        /**
         * Read once when the adapter is created, so a later change in screen width is not
         * reflected in the image heights.
         */
        private val screenWidth = KeyboardHelper.getScreenWidth(this@KnowledgeCardListActivity)

        private val cardDao = KnowledgeCardDao(realm)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == CARD_VIEW_TYPE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_knowledge_card, parent, false)
                return CardViewHolder(view)
            }
            return super.onCreateViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CardViewHolder) {
                val card = items[position]
                holder.titleView.text = card.title
                // The image keeps a fixed ratio of 2.3 to its available width. For example, a 1080
                // px screen at density 3 gives 1080 − 90 = 990, and 990 / 2.3 = 430.4, which is
                // truncated to 430 px tall.
                val width = screenWidth - dip(30)
                val params = holder.pictureView.layoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = (width / 2.3).toInt()
                holder.pictureView.layoutParams = params
                Glide.with(this@KnowledgeCardListActivity).load(card.pictureUrl).into(holder.pictureView)

                // Opens the detail screen with the card's id as the "cardId" extra. A card with a
                // null id throws here when tapped.
                holder.itemView.setOnClickListener(View.OnClickListener { startActivity<KnowledgeCardActivity>("cardId" to card.id!!) })
            } else {
                super.onBindViewHolder(holder, position)
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Positions inside items are card rows. Any positions past them are typed by
            // BaseListAdapter.
            if (position < items.size) {
                return CARD_VIEW_TYPE
            }
            return super.getItemViewType(position)
        }

        fun appendCards(list: List<KnowledgeCard>?) {
            // A null page is ignored, leaving the list and the bottom state unchanged.
            if (list != null) {
                items.addAll(list)
                setBottomState(BaseListAdapter.BottomState.BOTTOM_NONE)
                notifyDataSetChanged()
            }
        }

        fun replaceCards(list: List<KnowledgeCard>) {
            setBottomState(BaseListAdapter.BottomState.BOTTOM_NONE)
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.cardTitle)
            val pictureView: ImageView = itemView.findViewById(R.id.cardImage)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.remove(this)
        // Closes the Realm instance opened in onCreate.
        realm.close()
    }
}
