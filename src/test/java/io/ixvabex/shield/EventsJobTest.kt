/*
 * Checks that a fresh home start, while the event calls answer -1, shows no event: no
 * EventCustomDialog is shown, the top event layout stays hidden behind the regular top frame, the
 * new-event flag is off and no event message is stored.
 */
package io.ixvabex.shield

import android.os.Looper
import android.view.View
import io.ixvabex.shield.ui.EventCustomDialog
import io.ixvabex.shield.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class EventsJobTest : AppTest() {

    @Test
    fun homeShowsNoEventWhileEventCallsAnswerMinusOne() {
        val home = startHome().get()
        // Runs the main looper's queued tasks first, so a dialog or view change posted during
        // start-up would already show in the checks below.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it is EventCustomDialog })
        assertEquals(View.GONE, home.findViewById<View>(R.id.main_top_event_layout).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.main_top_fl).visibility)
        assertFalse(Utils.isStartNewEvent())
        assertNull(mmkv.decodeString("new_event_message"))
    }
}
