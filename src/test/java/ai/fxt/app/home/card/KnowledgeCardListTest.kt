/*
 * Opens the knowledge card list against the stub's twelve cards and checks its paging. The first
 * page fills ten rows, scrolling the outer scroll view to its end loads the last two, and a
 * further scroll finds nothing more and shows a footer. A refresh resets the list to the first
 * page, and tapping a row opens that card's screen.
 */
package ai.fxt.app.home.card

import ai.fxt.app.AppTest
import ai.fxt.app.adapter.BaseListAdapter
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

/** The card list pages (1 replaces, later pages append), pull to refresh, empty row, a card opens. */
class KnowledgeCardListTest : AppTest() {
    private val list get() = driver.view("recyclerView") as RecyclerView
    @Suppress("UNCHECKED_CAST")
    private val cards get() = (list.adapter as BaseListAdapter<Any>).items.size
    /**
     * The footer is the adapter row just past the last card, so it is looked up at position cards;
     * the result is null when that row is not bound or is not a TextView.
     */
    private fun footer() = (list.findViewHolderForAdapterPosition(cards)?.itemView as? TextView)?.text?.toString()

    private fun scrollToEnd() {
        val v = driver.view("scrollView") as NestedScrollView
        // Scrolls the NestedScrollView holding the list down by its child's full height, which is
        // what triggers the next page here.
        v.scrollTo(0, v.getChildAt(0).height)
        driver.settle()
    }

    @Test
    fun pagesAppendRefreshReplacesAndCardOpens() {
        signIn()
        driver.start("KnowledgeCardListActivity")
        assertEquals("共12篇", (driver.view("cardCount") as TextView).text.toString())
        assertEquals(10, cards)

        scrollToEnd()
        assertEquals(12, cards)
        // After the second page no footer is shown yet; only the next scroll, which brings no new
        // cards, shows 没有更多了.
        assertEquals(null, footer())
        scrollToEnd()
        assertEquals(12, cards)
        assertEquals("没有更多了", footer())

        val swipe = driver.view("swipeView") as SwipeRefreshLayout
        // The refresh listener is read from SwipeRefreshLayout's private mListener field so that a
        // refresh runs without a swipe gesture; the refresh must replace the twelve cards with the
        // first ten and drop the footer.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        driver.settle()
        assertEquals(10, cards)
        assertEquals(null, footer())

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        driver.settle()
        assertEquals("KnowledgeCardActivity", driver.current?.javaClass?.simpleName)
        driver.waitFor { (driver.view("txt_title") as TextView).text.isNotEmpty() }
        assertEquals("被辞退如何获得经济补偿", (driver.view("txt_title") as TextView).text.toString())
    }
}
