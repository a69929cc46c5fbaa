package share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

object ShareUtil {

    /**
     * Writes the bitmap as a JPEG file and returns it. For the gallery it goes to the public
     * pictures folder and the media scanner is asked to index it; otherwise it goes to the cache,
     * from where the FileProvider hands it to the app it is shared with.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap, toGallery: Boolean): File {
        val dir = if (toGallery) {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fxt")
        } else {
            File(context.externalCacheDir ?: context.cacheDir, "share")
        }
        dir.mkdirs()
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(dir, fileName)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        if (toGallery) {
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        }
        return file
    }
}
