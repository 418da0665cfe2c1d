/*
 * Tests how OverflowPresenter shows its popup, both through showOverflowMenu and through
 * DispatchRunnable kind 0. The presenter helper counts OverflowMenu callbacks in told and presets
 * pendingOpen, so each test can see it cleared. Only an anchored popup on an attached view is
 * shown and kept, yet every run clears pendingOpen and counts a callback.
 */
package app.runner

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverflowPresenterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var told = 0

    private fun presenter(attached: Boolean): OverflowPresenter {
        val view = View(activity)
        if (attached) activity.setContentView(view)
        // The non-null pendingOpen lets the assertions prove the run cleared it.
        return OverflowPresenter(OverflowMenu { told++ }, view).apply { pendingOpen = Runnable {} }
    }

    @Test
    fun openShowsPopupOnMenuView() {
        val p = presenter(true).apply { pendingOpen = null }
        p.showOverflowMenu(TextView(activity))
        // Showing is posted rather than done inline, so pendingOpen is still set here.
        assertNotNull(p.pendingOpen)
        // Idling the main looper runs the posted show.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(p.overflowPopup!!.isShowing())
        assertNull(p.pendingOpen)
        assertEquals(1, told)
    }

    @Test
    fun anchoredPopupIsShownAndKept() {
        val p = presenter(true)
        val popup = OverflowPopup(p.menuView, TextView(activity))
        DispatchRunnable(0, p, popup).run()
        assertTrue(popup.isShowing())
        assertSame(popup, p.overflowPopup)
        assertNull(p.pendingOpen)
        assertEquals(1, told)
    }

    @Test
    fun noAnchorOrNoWindowKeepsNothingButClearsPending() {
        val p = presenter(true)
        val popup = OverflowPopup(null, TextView(activity))
        DispatchRunnable(0, p, popup).run()
        assertFalse(popup.isShowing())
        assertNull(p.overflowPopup)
        assertNull(p.pendingOpen)
        // This view is never set as content, so it has no window to show a popup in.
        val detached = presenter(false)
        DispatchRunnable(0, detached, OverflowPopup(detached.menuView, TextView(activity))).run()
        assertNull(detached.overflowPopup)
        assertNull(detached.pendingOpen)
        // One callback from each of the two runs, even though neither kept a popup.
        assertEquals(2, told)
    }
}
