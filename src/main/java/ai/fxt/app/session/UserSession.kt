package ai.fxt.app.session

import ai.fxt.app.base.App
import ai.fxt.app.data.Province
import ai.fxt.app.data.SalesPromotion
import ai.fxt.app.data.UserInfo
import android.graphics.Bitmap
import app.utils.PrefsStore
import com.google.gson.Gson

/**
 * The signed-in user is kept as JSON in the prefs, so it survives a restart. The other values live
 * only as long as the process.
 */
object UserSession {

    var promotion: SalesPromotion? = null

    var shareBitmap: Bitmap? = null

    var provinces: List<Province>? = null

    /**
     * Null when nobody is signed in.
     */
    fun loadUser(): UserInfo? {
        val json = PrefsStore.getString(App.instance(), PrefsStore.userInfoKey)
        return if (json.isEmpty()) null else Gson().fromJson(json, UserInfo::class.java)
    }

    /**
     * Saving null signs the user out.
     */
    fun saveUser(user: UserInfo?) {
        if (user == null) {
            PrefsStore.remove(App.instance(), PrefsStore.userInfoKey)
        } else {
            PrefsStore.putString(App.instance(), PrefsStore.userInfoKey, Gson().toJson(user))
        }
    }
}
