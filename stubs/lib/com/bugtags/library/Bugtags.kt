// Stand-in for Bugtags (com.bugtags.library.Bugtags): a bug-reporting service; it records nothing.
package com.bugtags.library

import android.support.v4.app.Fragment

object Bugtags {
    @JvmStatic
    fun onResume(fragment: Fragment) {}
}
