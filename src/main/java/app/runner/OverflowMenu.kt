package app.runner

// The menu behind the overflow button; its owner hands in the callback.
class OverflowMenu(@JvmField var callback: Callback?) {
    fun interface Callback {
        fun onModeChange()
    }
}
