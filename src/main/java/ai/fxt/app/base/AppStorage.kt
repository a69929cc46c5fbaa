package ai.fxt.app.base

import java.io.File

object AppStorage {

    /**
     * The app's folder under its external files dir, or under its internal files dir when no
     * external storage is mounted. It is not created here.
     */
    fun rootDir(): File {
        val app = App.instance()
        return File(app.getExternalFilesDir(null) ?: app.filesDir, "fxt")
    }
}
