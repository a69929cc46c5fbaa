// Stand-in for CountdownView (cn.iwgang.countdownview.CountdownView): counts down and shows the time left as
// HH:mm:ss; start(millis) starts, stop() stops, the end listener is told when it reaches zero.
package cn.iwgang.countdownview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.TextView

class CountdownView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    interface OnCountdownEndListener {
        fun onEnd(cv: CountdownView?)
    }

    private val ticker = Handler(Looper.getMainLooper())
    private var endAt = 0L
    private var listener: OnCountdownEndListener? = null

    private val tick = object : Runnable {
        override fun run() {
            val left = endAt - SystemClock.elapsedRealtime()
            if (left <= 0) {
                show(0)
                listener?.onEnd(this@CountdownView)
            } else {
                show(left)
                ticker.postDelayed(this, Math.min(1000L, left))
            }
        }
    }

    fun setOnCountdownEndListener(listener: OnCountdownEndListener?) {
        this.listener = listener
    }

    /** Starts counting down from millis. */
    fun start(millis: Long) {
        ticker.removeCallbacks(tick)
        endAt = SystemClock.elapsedRealtime() + millis
        show(Math.max(millis, 0))
        ticker.post(tick)
    }

    /** Stops counting; the time shown stays. */
    fun stop() {
        ticker.removeCallbacks(tick)
    }

    private fun show(millis: Long) {
        val seconds = (millis + 999) / 1000
        text = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
