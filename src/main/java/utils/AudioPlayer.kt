package utils

import android.media.MediaPlayer

/**
 * The one voice player of the app, so a new recording or leaving the chat can silence it.
 */
object AudioPlayer {

    private var player: MediaPlayer? = null

    fun stop() {
        player?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        player = null
    }
}
