package measurement

/** An event to upload for an app; a payload of null removes it. */
data class QueuedEvent(val appId: String?, val name: String, val payload: Payload)

class Payload(private val value: String?) {
    fun unwrap() = value
}
