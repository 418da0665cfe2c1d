/*
 * Checks DispatchRunnable.toString: kind 29 prints its callback inside braces, while kind 1 falls
 * back to the Object default of class name, @ and the hex hash code.
 */
package app.runner

import futures.InterceptorCallback
import org.junit.Assert.assertEquals
import org.junit.Test

class ToStringTest {
    @Test
    fun kind29ShowsItsCallbackAndOtherKindsTheDefault() {
        val callback = InterceptorCallback(Any(), "uri")
        assertEquals("DispatchRunnable{InterceptorCallback(uri)}", DispatchRunnable(29, callback, null).toString())
        val other = DispatchRunnable(1, callback, null)
        assertEquals("app.runner.DispatchRunnable@" + Integer.toHexString(other.hashCode()), other.toString())
    }
}
