/*
 * Reports whether the system property ro.build.version.emui holds a non-empty value. The property
 * is read by reflection on android.os.SystemProperties. Any failure to find or call that method
 * ends in false.
 */
package app.utils

import android.text.TextUtils

/**
 * emui版本检测
 */
object HuaweiRomChecker {

    fun isEmuiRom(): Boolean {
        try {
            val cls = Class.forName("android.os.SystemProperties")
            val getMethod = cls.getDeclaredMethod("get",
                    String::class.java)
            // The receiver argument is ignored because get is a static method.
            val rom = getMethod.invoke(cls, "ro.build.version.emui") as String
            return !TextUtils.isEmpty(rom)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: LinkageError) {
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

}
