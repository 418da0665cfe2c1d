package loaderdata

// Receives a loader's results and hands each to its observer on the main thread.
class LoaderEntry(private val observer: (Any?) -> Unit) {
    @JvmField val dataLock = Any()
    @JvmField var pendingData: Any? = NOT_SET
    @JvmField val postValueRunnable = Runnable {
        val value = synchronized(dataLock) { pendingData.also { pendingData = NOT_SET } }
        setData(value)
    }

    fun setData(value: Any?) = observer(value)

    companion object {
        // Sentinel for "no data pending".
        @JvmField val NOT_SET = Any()
    }
}
