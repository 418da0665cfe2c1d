package measurement

/** A trigger URI to register, its source and when it was made. */
data class TriggerUri(val uri: String, val source: String, val timestamp: Long)
