// Stand-in for Alibaba NLS (com.alibaba.idst.nls.NlsClient): a cloud speech recogniser that can't be had here. It
// answers only what it can tell from the recording: silence is an empty result, speech is "not recognised".
package com.alibaba.idst.nls

import android.os.Handler
import android.os.Looper
import java.io.File

class NlsClient private constructor(private val listener: NlsListener, private val stageListener: StageListener?) {

    var `object`: Any? = null

    @Volatile
    private var recognizing = false

    /**
     * Recognises a 16-bit PCM mono WAV file (44-byte header). The answer comes on the main thread:
     * status 0 with asr_out {"result":""} when every sample is near silent, else status 1 (not
     * recognised); a file that can't be read is status 2.
     */
    fun recognize(wav: File) {
        recognizing = true
        post { stageListener?.onStartRecognizing(this) }
        val bytes = try {
            wav.readBytes()
        } catch (e: Exception) {
            null
        }
        var silent = true
        if (bytes != null) {
            var i = 44
            while (i + 1 < bytes.size && silent) {
                val sample = (bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)
                if (Math.abs(sample) > SILENCE_LEVEL) silent = false
                i += 2
            }
        }
        post {
            if (recognizing) {
                recognizing = false
                when {
                    bytes == null -> listener.onRecognizingResult(2, null)
                    silent -> listener.onRecognizingResult(0, NlsListener.RecognizedResult("{\"result\":\"\"}"))
                    else -> listener.onRecognizingResult(1, null)
                }
                stageListener?.onStopRecognizing(this)
            }
        }
    }

    /** Stops recognising; an answer not yet delivered is dropped. */
    fun stop() {
        if (recognizing) {
            recognizing = false
            post { stageListener?.onStopRecognizing(this) }
        }
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        /** Peak sample magnitude (of 32767) that still counts as silence: about -36 dBFS. */
        private const val SILENCE_LEVEL = 500

        @JvmStatic
        fun newInstance(listener: NlsListener, stageListener: StageListener?): NlsClient = NlsClient(listener, stageListener)
    }
}
