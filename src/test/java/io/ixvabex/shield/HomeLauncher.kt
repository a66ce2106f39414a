/*
 * Launches HomeShellActivity under Robolectric and prints what the home screen shows, for a manual
 * look rather than a check. It runs the main looper in short real-time slices so that replies from
 * background threads can land. It steps past the first-start guide when that is visible, then
 * waits for MainFragment's view before reading the connect state, membership, line and user
 * fields. Nothing is asserted, and a missing view prints as null.
 */
package io.ixvabex.shield

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.ui.MainFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app in its host (Robolectric) against the gate named by -Dshield.gate and prints the home
 * screen. Not part of the suite (its name doesn't end in Test): README shows how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class HomeLauncher {

    @Test
    fun start() {
        val home = Robolectric.buildActivity(HomeShellActivity::class.java).setup().get()
        // Five seconds of start-up with no stop condition, so the guide, if any, has time to
        // appear.
        runLooper(5000) { false }
        if (home.findViewById<View>(R.id.guide_pager).visibility == View.VISIBLE) {
            println("guide shown (first start); pressing its start button")
            // Jumps to the guide's third page (index 2) before tapping start.
            home.findViewById<ViewPager2>(R.id.guide_pager).currentItem = 2
            runLooper(1000) { false }
            home.findViewById<View>(R.id.guide_start).performClick()
        }
        // Waits up to 20 s for a MainFragment whose view exists, since its fields are read next.
        // The following three seconds let its first loads settle.
        runLooper(20000) { home.supportFragmentManager.fragments.any { it is MainFragment && it.view != null } }
        runLooper(3000) { false }
        fun text(id: Int) = home.findViewById<TextView>(id)?.text
        println("connect state: ${text(R.id.tv_show_vpn_state)}")
        println("membership:    ${text(R.id.user_account_info)}")
        println("current line:  ${text(R.id.current_line)}")
        println("user id:       ${text(R.id.user_gid)}  expiry: ${text(R.id.tv_expired_date)}")
    }

    /**
     * Alternates 20 ms of main-looper time with 20 ms of real sleep, so that both posted tasks and
     * background threads advance. It stops as soon as done() answers true, or after ms of
     * wall-clock time, with no error on timeout. For example, runLooper(1000) { false } makes at
     * most about 25 passes of about 40 ms each.
     */
    private fun runLooper(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
