/*
 * Wraps one private SharedPreferences file for string and boolean reads, writes and removals under
 * the public key constants. Every call opens the same file by name. Writes use apply, so the
 * in-memory values change at once and reach disk in the background, and a read right after a put
 * in this process sees the new value.
 */
package app.utils

import android.content.Context
import android.content.SharedPreferences

object PrefsStore {

    private val prefFileName = "fxt.pref"

    val tokenKey = "fxt.token"

    val memberKey = "isMember"

    val firstLoginKey = "FIRST_LOGIN"


    val negligibleKey = "NEGLIGIBLE"

    val userInfoKey = "fxt.userInfo"

    val userInfoChangedKey = "USER_INFO_CHANGED"


    /**
     * defVal is returned when the key is absent, so token reads give an empty string unless a
     * caller passes another default.
     */
    fun getString(context: Context, key: String, defVal: String = ""): String {
        val pref = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
        val value = pref.getString(key, defVal)
        return value
    }

    /**
     * Unlike getString, this has no default, so callers must always say what a missing key means.
     */
    fun getBoolean(context: Context,key: String, defVal:Boolean): Boolean{
        val pref = context.getSharedPreferences(prefFileName,Context.MODE_PRIVATE)
        return pref.getBoolean(key,defVal)
    }


    fun putBoolean(context: Context,key: String, value:Boolean){
        val pref = context.getSharedPreferences(prefFileName,Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean(key,value)
        editor.apply()
    }

    fun putString(context: Context, key: String, value: String) {
        val pref = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Removing a key that was never stored leaves the file unchanged.
     */
    fun remove(context: Context,key: String){
        val pref = context.getSharedPreferences(prefFileName,Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.remove(key)
        editor.apply()

    }

}
