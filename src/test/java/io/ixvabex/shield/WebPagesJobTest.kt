/*
 * Follows two drawer entries from the home screen into their web screens. Robolectric only records
 * the Intent a click starts, so started checks that it names the expected activity and the test
 * builds that activity from it. The customer-service WebView must load its fixed URL. The play
 * page must show its placeholder while mmkv's is_running is unset and the WebView with its URL
 * once it is true.
 */
package io.ixvabex.shield

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import io.ixvabex.shield.activity.OnlineActivity
import io.ixvabex.shield.activity.PlayWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WebPagesJobTest : AppTest() {

    @Test
    fun customerServiceShowsServicePageFromBoot() {
        val home = startHome().get()
        home.findViewById<View>(R.id.drawer_online).performClick()
        // The activity is built from the recorded Intent, so it gets the same extras the app sent.
        val screen = Robolectric.buildActivity(OnlineActivity::class.java, started(home, OnlineActivity::class.java)).setup().get()
        assertEquals("https://cs.example.com/chat", shadowOf(screen.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun playPageShowsPlayUrlWhileConnectedElsePlaceholder() {
        val home = startHome().get()
        home.findViewById<View>(R.id.drawer_play).performClick()
        val idle = Robolectric.buildActivity(PlayWebViewActivity::class.java, started(home, PlayWebViewActivity::class.java)).setup().get()
        assertEquals(View.VISIBLE, idle.findViewById<View>(R.id.place_holder_layout).visibility)
        assertEquals(View.GONE, idle.findViewById<View>(R.id.play2_web_view_layout).visibility)
        // The device account's free period is running, so the tip asks to connect and its button closes the page.
        assertEquals(app.getString(R.string.open_web_view_need_vpn), idle.findViewById<TextView>(R.id.text_tip).text.toString())
        // The tip's button is expected to close the page, so isFinishing must be true straight
        // after the click.
        idle.findViewById<View>(R.id.button_operate).performClick()
        assertTrue(idle.isFinishing)

        // Marks the app as connected; the page reads this flag when it is created, so the flag is
        // set before the second click.
        mmkv.encode("is_running", true)
        home.findViewById<View>(R.id.drawer_play).performClick()
        val connected = Robolectric.buildActivity(PlayWebViewActivity::class.java, started(home, PlayWebViewActivity::class.java)).setup().get()
        val web = connected.findViewById<WebView>(R.id.play2_web_view_layout)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, connected.findViewById<View>(R.id.place_holder_layout).visibility)
        assertEquals("https://play.example.com", shadowOf(web).lastLoadedUrl)
    }

    private fun started(from: Activity, screen: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }
}
