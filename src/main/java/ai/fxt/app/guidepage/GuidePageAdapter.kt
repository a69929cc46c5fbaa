/*
 * Serves a fixed list of guide page fragments to a fragment pager, returning each one by position
 * and using the list size as the page count.
 */
package ai.fxt.app.guidepage

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class GuidePageAdapter(fm: FragmentManager, fragments: List<PageFragment>) : FragmentPagerAdapter(fm) {

    private var pages: ArrayList<PageFragment> = ArrayList()

    init {
        // The cast needs the caller to pass an actual ArrayList, or it throws ClassCastException;
        // the adapter then holds that same list, not a copy.
        pages = fragments as ArrayList<PageFragment>
    }

    override fun getItem(position: Int): Fragment {
        return getFragment(position)
    }

    fun getFragment(position: Int): PageFragment {
        return pages[position]
    }

    override fun getCount(): Int {
        return pages.size
    }
}
