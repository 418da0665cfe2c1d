package measurement

import android.content.ComponentName
import app.runner.DispatchRunnable
import connection.ConfigHolder

/** One link of a client to the upload side; tells the client when the link fails or drops. */
class ServiceConnectionHolder(@JvmField val owner: ScreenManager) {
    fun link(controller: UploadController) {
        if (controller.ready.get()) {
            controller.links.add(this)
            owner.onConnected(UploadBridge(controller))
        } else {
            owner.app.worker.post(DispatchRunnable(25, this, ConfigHolder(7777)))
        }
    }

    fun onServiceDisconnected(name: ComponentName?) {
        owner.app.worker.post(DispatchRunnable(24, this, name))
    }
}
