/*
 * Lists the user's questions in a paged RecyclerView with pull-to-refresh and load-more. The page
 * counter, the loading flag and the adapter are shared state: pull-to-refresh, onResume and
 * becoming visible each reset to page 1 and replace the list, while onLoadMore advances the page
 * and appends. Each response or error clears the refresh spinner and loading flag, then updates
 * the empty view or the end-of-list marker. Requests are collected in requests and cleared in
 * onDestroyView.
 */
package ai.fxt.app.home

import ui.LoadMoreHelper
import ai.fxt.app.R
import ai.fxt.app.adapter.BaseListAdapter
import ai.fxt.app.base.BaseFragment
import ai.fxt.app.data.QuestionDetail
import ai.fxt.app.home.question.QuestionListActivity
import ai.fxt.app.network.RestClient
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.android.synthetic.main.fragment_question.*
import app.utils.DateUtils
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko.startActivity
import rx.subscriptions.CompositeSubscription
import widget.LoadMoreListener

class MyQuestionFragment: BaseFragment(),LoadMoreListener {

    var adapter: QuestionAdapter?=null
    /**
     * Page the most recent request asked for; 1 replaces the list, higher pages append to it.
     */
    var page = 1
    /**
     * Set while a load-more request is in flight so onLoadMore does not request the next page
     * twice. It is cleared when a response or an error arrives.
     */
    private val loading = AtomicBoolean(false)
    /** Requests in flight, dropped when the view is destroyed. */
    private val requests = CompositeSubscription()

    override fun getLayoutId(): Int {
        return R.layout.fragment_question
    }

    override fun initData(savedInstanceState: Bundle?) {
        setupViews()
    }

    override fun getPageName(): String?{
        return getString(R.string.pageNameMyQuestion)
    }

    private fun setupViews() {
        swipeView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity!!, android.R.color.white))
        swipeView.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.main_blue))
        adapter = QuestionAdapter()
        val linearLayoutManager = LinearLayoutManager(activity)
        questionList.layoutManager = linearLayoutManager
        questionList.adapter = adapter
        // The helper calls onLoadMore on this fragment, which it receives as the LoadMoreListener.
        LoadMoreHelper.attach(questionList,this)
        swipeView.setOnRefreshListener {
            page = 1
            loadQuestions(page)
        }
    }

    override fun onResume() {
        super.onResume()
        page = 1
        loadQuestions(page)
    }

    private fun loadQuestions(pageNo:Int){
        requests.add(RestClient.get().getQuestionList(pageNo).subscribe({
            swipeView.isRefreshing = false
            loading.set(false)
            // An empty first page shows the empty view without calling setQuestions, so the
            // adapter keeps whatever items it held before.
            if (pageNo==1) {
                if (it.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                }
                else {
                    emptyView.visibility = View.GONE
                    adapter?.setQuestions(it)
                }
            }
            else{
               adapter?.appendQuestions(it)
            }
            adapter?.setLoadingMore(false)
            // An empty later page marks the end of the list, e.g. page 3 returning [] calls
            // setNoMore(true).
            if (it.isEmpty()&&pageNo!=1){
                adapter?.setNoMore(true)
            }
        },{
            swipeView.isRefreshing = false
            loading.set(false)
            // A failed later page is asked for again by the next load-more, over the items shown.
            if (pageNo == 1) emptyView.visibility = View.VISIBLE else page -= 1
        }))
    }

    override fun onLoadMore() {
        // Skipped while pull-to-refresh runs or a load-more is pending; the flag is set before the
        // page is raised, so a second call before the response arrives does nothing.
        if (!swipeView.isRefreshing && !loading.get()) {
            loading.set(true)// 先标记正在载入更多（防抖动）
            page += 1
            loadQuestions(page)
        }

    }

    /**
     * Reloads page 1 whenever the fragment becomes visible to the user, in addition to the reload
     * in onResume.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            page = 1
            loadQuestions(page)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear unsubscribes pending requests so their callbacks do not touch destroyed views,
        // while leaving the composite usable for later adds.
        requests.clear()
    }

    inner class QuestionAdapter : BaseListAdapter<QuestionDetail>() {

        /**
         * Question rows use view type 0; positions at or beyond items.size fall through to the
         * base adapter's view types.
         */
        private var questionViewType = 0

        inner class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val statusView: TextView = itemView.findViewById(R.id.txtQuestionStatus)
            val contentView: TextView =itemView.findViewById(R.id.txtContent)
            val dateView: TextView =itemView.findViewById(R.id.txtDate)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == this.questionViewType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_myquestion, parent, false)
                QuestionViewHolder(view)
            } else {
                super.onCreateViewHolder(parent, viewType)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is QuestionViewHolder) {
                val question = this.items[position]
                // A null answer status is shown as status 0.
                holder.statusView.text = getStatusText(question.answerStatus?:0)
                // Parses the ISO creation date and shows it as relative time; the text is null
                // when the date is missing or parsing yields null.
                holder.dateView.text = with(DateUtils) { question.createDate?.parseIsoDate()?.formatTimeAgo() }
                holder.contentView.text = question.question
                holder.itemView.setOnClickListener(View.OnClickListener {
                    // Opens QuestionListActivity with the id under the "questionId" key; nothing
                    // happens when the id is null or empty.
                    if (!TextUtils.isEmpty(question.id)) {
                        activity?.run {
                            startActivity<QuestionListActivity>("questionId" to question.id!!)
                        }

                    }
                })
            } else {
                super.onBindViewHolder(holder, position)
            }


        }

        override fun getItemViewType(position: Int): Int {
            return if (position < this.items.size) {
                questionViewType
            } else {
                super.getItemViewType(position)
            }
        }

        fun setQuestions(questions: List<QuestionDetail>) {
            // Resets the bottom state to none before replacing all items, so the list starts again
            // without a footer state.
            setBottomState(BaseListAdapter.BottomState.BOTTOM_NONE)
            items.clear()
            items.addAll(questions)
            notifyDataSetChanged()
        }

        fun appendQuestions(list: List<QuestionDetail>?) {
            // A null list is ignored: no items are added and no change is notified.
            list?.let {
                items.addAll(it)
                setBottomState(BaseListAdapter.BottomState.BOTTOM_NONE)
                notifyDataSetChanged()
            }
        }

        private fun getStatusText(status: Int): String {
            // Maps status codes 0 to 3 to their labels; any other code yields an empty string.
            var text = ""
            when (status) {
                0 -> text = "待回答"
                1 -> text = "已回答"
                2 -> text = "追问待回答"
                3 -> text = "追问已回答"
            }
            return text
        }


    }
}
