/*
 * start() opens an AudioRecord, wraps it in a Session and runs the recording loop on a new thread.
 * stop() and cancel() only flip that session's volatile flags, which the loop checks between
 * reads, and clear the field so a later start() begins a fresh session. When the loop ends, the
 * thread completes the WAV header and frees the recorder. It then deletes the file, reports a
 * failure, or passes the file to nlsClient. release() sets released, which mutes the later
 * callbacks of the thread and the recogniser, so it should be the last call.
 */
package ai.fxt.app.home

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.alibaba.idst.nls.NlsClient
import com.alibaba.idst.nls.NlsListener
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile

/**
 * Hold-to-talk recorder: records 16 kHz mono 16-bit PCM from the microphone into a WAV file on a
 * background thread and reports the volume while it records. stop() hands the finished file to
 * the speech recogniser, whose text comes back through the listener on the main thread.
 */
class VoiceRecorder(private val listener: VoiceRecorderListener) {

    interface VoiceRecorderListener {
        fun onVoiceRecognized(res: String)
        fun onVoiceError(err: String)
        fun onVolumeChanged(volume: Int)
    }

    /**
     * One recording. The flags are volatile because the main thread writes them while the
     * recording thread reads them.
     */
    private class Session(val file: File, val record: AudioRecord) {
        @Volatile var running = true
        @Volatile var cancelled = false
    }

    private val sampleRate = 16000
    private val mainHandler = Handler(Looper.getMainLooper())
    private var session: Session? = null
    @Volatile private var released = false

    /**
     * Status 0 carries the text as asr_out {"result": …}; an empty text means nothing was said.
     */
    private val nlsClient = NlsClient.newInstance(object : NlsListener() {
        override fun onRecognizingResult(status: Int, result: NlsListener.RecognizedResult?) {
            if (released) {
                return
            }
            // A non-zero status or a null result gives null and is reported as an error. A JSON
            // without a result key gives "" through optString and counts as silence.
            val text = if (status == 0 && result != null) JSONObject(result.asr_out).optString("result") else null
            when {
                text == null -> listener.onVoiceError("未识别")
                text.isBlank() -> listener.onVoiceError("您好像没说话")
                else -> listener.onVoiceRecognized(text)
            }
        }
    }, null)

    fun start(path: String) {
        // A running recording is cancelled first, so its thread stops after its current read and
        // deletes its file.
        cancel()
        val file = File(path)
        file.parentFile?.mkdirs()
        val minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            // The buffer is at least 3200 bytes, a tenth of a second at 32000 bytes per second.
            AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, sampleRate / 5))
        } catch (e: Exception) {
            null
        }
        // A throwing constructor and an uninitialised recorder both end here, with the recorder
        // freed and the error reported.
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            listener.onVoiceError("无法录音，请检查录音权限")
            return
        }
        val s = Session(file, record)
        session = s
        record.startRecording()
        // The thread gets s rather than the field, so it keeps its own session after session is
        // cleared or replaced.
        Thread { run(s) }.start()
    }

    /**
     * Ends the recording and has it recognised. Does nothing when no recording runs.
     */
    fun stop() {
        // Clearing the field at once means a later cancel() no longer reaches this recording, so
        // it will still be recognised.
        session?.running = false
        session = null
    }

    /**
     * Ends the recording and deletes it, without recognising it.
     */
    fun cancel() {
        session?.let {
            it.cancelled = true
            it.running = false
        }
        session = null
    }

    fun release() {
        cancel()
        released = true
        nlsClient.stop()
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun run(s: Session) {
        var failed = false
        try {
            RandomAccessFile(s.file, "rw").use { out ->
                out.setLength(0)
                // 44 zero bytes hold the header's place until the end, when the data size is
                // known.
                out.write(ByteArray(44))
                // 1600 samples, a tenth of a second, per read. bytes holds them as 3200 bytes.
                val samples = ShortArray(sampleRate / 10)
                val bytes = ByteArray(samples.size * 2)
                var dataSize = 0L
                while (s.running) {
                    val n = s.record.read(samples, 0, samples.size)
                    // A negative count is an error from AudioRecord. The loop ends, and the audio
                    // so far is still completed and recognised.
                    if (n < 0) {
                        break
                    }
                    if (n == 0) {
                        Thread.sleep(10)
                        continue
                    }
                    var sum = 0.0
                    for (i in 0 until n) {
                        val v = samples[i].toInt()
                        // Low byte first, as 16-bit PCM in WAV is little-endian.
                        bytes[2 * i] = v.toByte()
                        bytes[2 * i + 1] = (v shr 8).toByte()
                        sum += v.toDouble() * v
                    }
                    out.write(bytes, 0, n * 2)
                    dataSize += n * 2
                    // Loudness in dB of the full 16-bit range (0 to about 90) becomes 0 to 20.
                    val db = 10 * Math.log10(Math.max(sum / n, 1.0))
                    // For example, a mean square of 1e6 gives 60 dB and volume 13. The floor of
                    // 1.0 keeps silence at 0 dB instead of the log of 0.
                    val volume = Math.min(20, (db / 4.5).toInt())
                    post { listener.onVolumeChanged(volume) }
                }
                s.record.stop()
                out.seek(0)
                // The real header overwrites the placeholder at the start of the file.
                out.write(wavHeader(dataSize))
            }
        } catch (e: Exception) {
            failed = true
        } finally {
            // The recorder is freed on every path, including an exception in the file code.
            s.record.release()
        }
        // Cancelling wins over failure, so a cancelled recording is deleted with no callback.
        if (s.cancelled) {
            s.file.delete()
        } else if (failed) {
            post { listener.onVoiceError("录音失败，请重试") }
        } else if (!released) {
            // The recogniser's answer arrives on the main thread.
            nlsClient.recognize(s.file)
        }
    }


    private fun post(action: () -> Unit) {
        if (!released) {
            // released is checked again when the action runs, because release() may come after
            // posting.
            mainHandler.post { if (!released) action() }
        }
    }

    private fun wavHeader(dataSize: Long): ByteArray {
        val header = ByteArray(44)
        fun putInt(at: Int, v: Long) {
            for (i in 0..3) header[at + i] = (v shr (8 * i)).toByte()
        }
        fun putShort(at: Int, v: Int) {
            header[at] = v.toByte()
            header[at + 1] = (v shr 8).toByte()
        }
        "RIFF".toByteArray().copyInto(header, 0)
        // RIFF size is the data plus the remaining 36 header bytes, so 10 s of audio (320000
        // bytes) gives 320036.
        putInt(4, 36 + dataSize)
        "WAVEfmt ".toByteArray().copyInto(header, 8)
        // fmt chunk of 16 bytes: format 1 (PCM), 1 channel, 32000 bytes per second, 2-byte frames,
        // 16 bits per sample.
        putInt(16, 16)
        putShort(20, 1)
        putShort(22, 1)
        putInt(24, sampleRate.toLong())
        putInt(28, sampleRate * 2L)
        putShort(32, 2)
        putShort(34, 16)
        "data".toByteArray().copyInto(header, 36)
        putInt(40, dataSize)
        return header
    }
}
