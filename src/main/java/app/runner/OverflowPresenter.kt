package app.runner

import android.view.View

// Opens the menu's overflow popup on the menu view once that view can show it.
class OverflowPresenter(@JvmField var menu: OverflowMenu?, @JvmField var menuView: View?) {
    @JvmField var overflowPopup: OverflowPopup? = null
    @JvmField var pendingOpen: Runnable? = null

    fun showOverflowMenu(content: View) {
        val view = menuView ?: return
        if (pendingOpen != null) return
        val open = DispatchRunnable(0, this, OverflowPopup(view, content))
        pendingOpen = open
        view.post(open)
    }
}
