package loader

import app.runner.DispatchRunnable
import java.util.concurrent.atomic.AtomicBoolean
import taskexec.MainThreadPoster

// One background load of the owner; its result goes back to the main looper.
class LoadJob(@JvmField val owner: Loader) : Runnable {
    @JvmField val cancelled = AtomicBoolean()
    @JvmField var status = 0

    override fun run() {
        MainThreadPoster.getInstance().post(DispatchRunnable(2, this, owner.load()))
    }
}
