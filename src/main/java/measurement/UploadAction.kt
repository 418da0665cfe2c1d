package measurement

/** Sends the service a command with metadata built when it was queued (4: app metadata). */
class UploadAction(private val manager: ScreenManager, private val metadata: AppMetadata, private val command: Int) : Runnable {
    override fun run() = manager.service.sendMetadata(command, metadata)
}
