package measurement

/** Sends the service a command with the app's current metadata (1: DMA consent changed). */
class ServiceCommand(private val manager: ScreenManager, private val command: Int) : Runnable {
    override fun run() = manager.service.sendMetadata(command, manager.buildAppMetadata(true))
}
