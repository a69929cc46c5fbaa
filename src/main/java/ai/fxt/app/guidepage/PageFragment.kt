/*
 * Builds one guide page from its arguments bundle, which gives the layout to inflate, the page
 * index and the total page count. Only the last page wires its id_ok view: a tap opens the login
 * screen when no user session loads, otherwise the conversation list, then finishes the hosting
 * activity. The view cache map is cleared whenever the view is destroyed.
 */
package ai.fxt.app.guidepage

import ai.fxt.app.R
import ai.fxt.app.session.UserSession
import ai.fxt.app.home.FxtConversationListActivity
import ai.fxt.app.user.LoginActivity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.startActivity

class PageFragment : Fragment() {

    private var rootView: View? = null
    private var viewCache: HashMap<*, *>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments bundle must be set before the view is created, or the !! throws; a missing
        // key reads as 0. For example, index 2 with count 3 marks the last page.
        val pageIndex = arguments!!.getInt("index")
        val layoutId = arguments!!.getInt("layoutId")
        val viewCount = arguments!!.getInt("count")
        rootView = inflater.inflate(layoutId, null)
        // Only the last guide page has the button that leaves the guide
        if (pageIndex == viewCount - 1) {
            // If the layout has no id_ok view, this is null and no click listener is attached.
            val button = rootView?.findViewById<View>(R.id.id_ok)
            button?.setOnClickListener {
                if (UserSession.loadUser() == null){
                    activity?.startActivity<LoginActivity>()
                } else {
                    activity?.startActivity<FxtConversationListActivity>()
                }
                // Finishing the activity keeps Back from returning to the guide.
                activity?.finish()
            }
        }
        return rootView;
    }

    fun clearViewCache() {
        if (viewCache != null)
            viewCache!!.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
