package base

import app.runner.DispatchRunnable
import taskexec.MainThreadPoster

// Collects items on the main thread and hands them to the consumer in one flush.
class BatchQueue(private val consumer: (List<Any?>) -> Unit) {
    val items = ArrayList<Any?>()

    fun add(item: Any?) {
        items.add(item)
        if (items.size == 1) MainThreadPoster.getInstance().post(DispatchRunnable(1, item, this))
    }

    fun flush() {
        val batch = ArrayList(items)
        items.clear()
        consumer(batch)
    }
}
