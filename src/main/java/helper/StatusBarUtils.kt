package helper

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * Makes the status bar of one activity transparent, with its content drawn beneath it. reset()
 * gives that activity its former status bar back; release() forgets the activity.
 */
object StatusBarUtils {

    private var activity: Activity? = null
    private var savedColor = 0
    private var savedFlags = 0

    fun setTransparent(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        val window = activity.window
        this.activity = activity
        savedColor = window.statusBarColor
        savedFlags = window.decorView.systemUiVisibility
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = savedFlags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    fun reset() {
        activity?.let {
            it.window.decorView.systemUiVisibility = savedFlags
            it.window.statusBarColor = savedColor
        }
    }

    fun release(activity: Activity) {
        if (this.activity === activity) {
            this.activity = null
        }
    }
}
