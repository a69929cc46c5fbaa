/*
 * Keeps one process-wide list of live activities so they can be finished together or one at a
 * time. pushActivity adds each activity at most once. remove and removeAndFinish take an entry out
 * of the list. finishAll finishes every listed activity and then empties the list, and all of
 * these share the companion's single list.
 */
package app.utils

import android.app.Activity
import java.util.LinkedList

class ActivityStack {

    companion object {

        private val activities : MutableList<Activity> = LinkedList()

        fun getActivities(): List<Activity>{
            // Returns the backing list itself, not a copy, so later pushes and removals show
            // through the returned reference.
            return activities
        }

        fun pushActivity(activity: Activity) {
            if (!activities.contains(activity)) {
                activities.add(activity)
            }
        }

        fun finishAll() {
            activities.forEach { activity ->
                    activity.finish()
            }
            // The list is cleared only after every listed activity has had finish called on it.
            activities.clear()
        }


        /**
         * For onDestroy: takes the activity off the stack without finishing it.
         */
        fun remove(activity: Activity) {
            activities.remove(activity)
        }

        fun removeAndFinish(activity: Activity?) {
            // A null activity is ignored. A non-null one is finished even when it was never
            // pushed.
            activity?.let {
                if (activities.contains(activity)) {
                    activities.remove(activity)
                }
                activity.finish()
            }
        }

    }


}
