/*
 * Starts HomeShellActivity in Robolectric and walks its guide. The guide's start button appears
 * only after paging to the last of three pages. Pressing it must lead to the main fragment with
 * the splash hidden, the boot values written to mmkv and GatePushService started.
 */
package io.ixvabex.shield

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.service.GatePushService
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartJobTest : AppTest() {

    @Test
    fun firstStartShowsGuideThenHomeWithBootStored() {
        val home = startHomeWithGuide()
        val activity = home.get()
        val pager = activity.findViewById<ViewPager2>(R.id.guide_pager)
        assertEquals(3, pager.adapter!!.itemCount)
        // Index 2 is the last of the three pages; waitUntil then lets the pager settle before
        // guide_start shows.
        pager.currentItem = 2
        waitUntil { activity.findViewById<View>(R.id.guide_start).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.guide_start).performClick()
        waitUntil { mainFragment(activity)?.view != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash_layout).visibility)
        assertTrue(mmkv.decodeString("online_url")!!.startsWith("http"))
        assertTrue(mmkv.decodeString("server_name")!!.contains("日本"))
        assertTrue(mmkv.decodeString("vip_list")!!.isNotEmpty())
        // nextStartedService takes the first queued service start, so GatePushService must be the
        // first service the flow starts.
        assertEquals(GatePushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private fun startHomeWithGuide() = Robolectric.buildActivity(HomeShellActivity::class.java).setup()
}
