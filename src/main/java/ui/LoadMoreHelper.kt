package ui

import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import widget.LoadMoreListener

/**
 * Calls the listener when a scroll downwards reaches the end of the list.
 */
object LoadMoreHelper {

    fun attach(list: RecyclerView, listener: LoadMoreListener) {
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val count = recyclerView.adapter?.itemCount ?: 0
                if (dy > 0 && count > 0 && manager.findLastVisibleItemPosition() >= count - 1) {
                    listener.onLoadMore()
                }
            }
        })
    }

    /**
     * For a list inside a scroll view, the end is the bottom of the scroll view's content.
     */
    fun attach(scrollView: NestedScrollView, listener: LoadMoreListener) {
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            val content = v.getChildAt(0) ?: return@OnScrollChangeListener
            if (scrollY > oldScrollY && scrollY >= content.measuredHeight - v.measuredHeight) {
                listener.onLoadMore()
            }
        })
    }
}
