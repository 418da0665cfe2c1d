package app.runner

/** One value in a to-string helper's list. */
class ToStringEntry {
    @JvmField var value: Any? = null
    @JvmField var next: ToStringEntry? = null
}
