/*
 * Tells whether the calling thread runs the main looper.
 */
package platform

import android.os.Looper

object PlatformCheck {
    @JvmStatic
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
}
