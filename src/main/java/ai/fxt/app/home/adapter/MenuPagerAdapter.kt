/*
 * Shows a fixed list of ready-made views as pages. Each page is its own key object, which
 * isViewFromObject compares by identity.
 */
package ai.fxt.app.home.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * One page per view, in list order.
 */
class MenuPagerAdapter(private val pages: List<View>) : PagerAdapter() {

    override fun getCount(): Int {
        return pages.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        (page.parent as? ViewGroup)?.removeView(page)
        // A view may have only one parent, so the page has just been taken from any former one.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
