package loaderdata

import androidx.lifecycle.a0_2

// Receives a loader's results and hands each to its observer on the main thread.
class LoaderEntry(private val observer: (Any?) -> Unit) {
    @JvmField val dataLock = Any()
    @JvmField var pendingData: Any? = a0_2.k
    @JvmField val postValueRunnable = Runnable {
        val value = synchronized(dataLock) { pendingData.also { pendingData = a0_2.k } }
        setData(value)
    }

    fun setData(value: Any?) = observer(value)
}
