/*
 * Wraps a context to ask whether the app runs as an instant app.
 */
package wrappers

import android.content.Context

class ScionChecker(private val context: Context) {
    fun isInstantApp() = context.packageManager.isInstantApp

    companion object {
        @JvmStatic
        fun of(context: Context) = ScionChecker(context)
    }
}
