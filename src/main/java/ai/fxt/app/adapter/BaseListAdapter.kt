/*
 * Keeps the item rows plus at most one footer row, whose text follows bottomState. Each setter
 * changes that state through setBottomState, which redraws every row. getItemCount adds a row for
 * any state but BOTTOM_NONE, so the footer sits at position items.size. The holder made here is a
 * centred, full-width TextView with padding.
 */
package ai.fxt.app.adapter

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

/**
 * List adapter whose subclasses bind the rows of items. One footer row past the items shows the
 * bottom state: loading more, no more, or empty. With BOTTOM_NONE there is no footer.
 */
open class BaseListAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class BottomState { BOTTOM_NONE, BOTTOM_LOADING, BOTTOM_NO_MORE, BOTTOM_EMPTY }

    /**
     * This list is public and mutable, and changing it does not notify the RecyclerView, so a
     * notify call must follow.
     */
    val items: MutableList<T> = ArrayList()

    private var bottomState = BottomState.BOTTOM_NONE

    private val footerViewType = 1000

    class FooterViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * notifyDataSetChanged rebinds all rows, not only the footer.
     */
    fun setBottomState(state: BottomState) {
        bottomState = state
        notifyDataSetChanged()
    }

    /**
     * false only clears a loading footer, so a no-more or empty footer set meanwhile stays.
     */
    fun setLoadingMore(loading: Boolean) {
        if (loading) {
            setBottomState(BottomState.BOTTOM_LOADING)
        } else if (bottomState == BottomState.BOTTOM_LOADING) {
            setBottomState(BottomState.BOTTOM_NONE)
        }
    }

    fun setNoMore(noMore: Boolean) {
        // false clears any footer, a loading one included, unlike setLoadingMore(false).
        setBottomState(if (noMore) BottomState.BOTTOM_NO_MORE else BottomState.BOTTOM_NONE)
    }

    fun setShowEmpty(showEmpty: Boolean) {
        setBottomState(if (showEmpty) BottomState.BOTTOM_EMPTY else BottomState.BOTTOM_NONE)
    }

    override fun getItemCount(): Int {
        // For example, 10 items with BOTTOM_LOADING give 11 rows with the footer at position 10,
        // and with BOTTOM_NONE they give 10.
        return items.size + if (bottomState == BottomState.BOTTOM_NONE) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        return footerViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val textView = TextView(parent.context)
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.gravity = Gravity.CENTER
        // 16 dp turned into pixels, so at density 2.0 each side gets 32 px.
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        return FooterViewHolder(textView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only a footer holder gets text here, and any other holder is left as it is.
        if (holder is FooterViewHolder) {
            holder.textView.text = when (bottomState) {
                BottomState.BOTTOM_LOADING -> "加载中..."
                BottomState.BOTTOM_NO_MORE -> "没有更多了"
                // An empty footer over a non-empty list shows the same text as BOTTOM_NO_MORE.
                BottomState.BOTTOM_EMPTY -> if (items.isEmpty()) "暂无内容" else "没有更多了"
                BottomState.BOTTOM_NONE -> ""
            }
        }
    }
}
