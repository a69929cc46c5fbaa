package utils

import ai.fxt.app.base.AppStorage
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

object VoiceFileUtils {

    /**
     * Seconds of a WAV recording, rounded up, from its header's byte rate and its data size. The name is
     * relative to AppStorage.rootDir(); a missing or unreadable file gives 0.
     */
    fun duration(fileName: String?): Int {
        if (fileName == null) {
            return 0
        }
        val file = File(AppStorage.rootDir(), fileName)
        if (file.length() <= 44) {
            return 0
        }
        return try {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(28)
                val byteRate = Integer.reverseBytes(raf.readInt())
                if (byteRate <= 0) 0 else ((file.length() - 44 + byteRate - 1) / byteRate).toInt()
            }
        } catch (e: Exception) {
            0
        }
    }

    fun uniqueName(): String {
        return System.currentTimeMillis().toString() + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8)
    }
}
