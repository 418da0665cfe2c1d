package measurement

/** What the client sends the measurement service; the upload side implements it. */
interface MeasurementService {
    fun sendCurrentScreen(timestamp: Long, screenClass: String?, screenName: String?, packageName: String)

    fun sendMetadata(command: Int, metadata: AppMetadata)

    fun triggerUris(appId: String): List<TriggerUri>
}
