package app.runner

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow

// The overflow items shown in a PopupWindow below the anchor.
class OverflowPopup(@JvmField var anchor: View?, content: View) {
    private val window = PopupWindow(content, WRAP_CONTENT, WRAP_CONTENT, true)

    fun isShowing(): Boolean = window.isShowing

    // This popup has no title row, so showTitle changes nothing.
    @Suppress("UNUSED_PARAMETER")
    fun showAt(x: Int, y: Int, useOffsets: Boolean, showTitle: Boolean) {
        if (useOffsets) window.showAsDropDown(anchor, x, y) else window.showAsDropDown(anchor)
    }
}
