/*
 * Ad tests cover the home banners, the splash shown on the next start, the ad dialog after
 * connecting, and how AdManager stores the ad switches from the boot config. Both UI tests start
 * the home against the gate's config and check that taps fire VIEW intents with the configured
 * links. The splash test drives the paused main looper by hand to time the overlay.
 * adSwitchesFailClosed feeds persistFromOfficial directly and checks that any missing or off
 * switch clears everything stored for that ad.
 */
package io.ixvabex.shield

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.handler.V2RayServiceManager
import io.ixvabex.shield.util.AdManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class AdsJobTest : AppTest() {

    @Test
    fun bootAdsShowBannerAndTimedSplashAndOpenTheirLinks() {
        val home = startHome().get()
        // The gate's boot config turns on banner 1 and the splash, but not banner 2.
        assertTrue(AdManager.isBanner1Enabled() && AdManager.isSplashEnabled() && !AdManager.isBanner2Enabled())
        val banner = home.findViewById<ImageView>(R.id.home_banner_ad1)
        // The banner image loads asynchronously, so the banner is hidden until the image arrives.
        waitUntil { banner.visibility == View.VISIBLE }
        assertNotNull(banner.drawable)
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_banner_ad2).visibility)
        banner.performClick()
        assertView(home, "https://www.example.com/promo1")

        // The next start shows the splash image cached by this one, for the configured 3 s from its first frame.
        waitUntil { mmkv.decodeBool("ad_splash_ready", false) }
        val again = Robolectric.buildActivity(HomeShellActivity::class.java).setup().get()
        val overlay = again.findViewById<View>(R.id.splash_ad_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        again.findViewById<ImageView>(R.id.splash_ad_image).apply { assertNotNull(drawable) }.performClick()
        assertView(again, "https://www.example.com/promo2")
        val looper = shadowOf(Looper.getMainLooper())
        // The 3 s runs from the overlay's first frame, so the clock is advanced only after the
        // overlay is attached. At 2900 ms it is still visible; another 200 ms makes 3100 ms, past
        // 3000, and it is gone.
        waitUntil { overlay.isAttachedToWindow }
        looper.idleFor(Duration.ofMillis(2900))
        assertEquals(View.VISIBLE, overlay.visibility)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun connectedAdDialogFollowsAdStartAndOpensBannerLink() {
        listenOnNodes(18081, 18082, 18083)
        val fragment = mainFragment(startHome().get())!!
        // The ad dialog is recognised by its qr_save_img view, not by its class.
        fun adDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<View>(R.id.qr_save_img) != null }
        fragment.binding.includeCenterButton.rlDisConn.performClick()
        runStartedVpnService()
        waitUntil { fragment.mainViewModel.isRunning.value == true }
        // Nothing in the app writes ad_start, so connecting shows no ad.
        assertNull(adDialog())

        mmkv.encode("ad_start", true)
        // The service's next report of running (each start of it sends one).
        V2RayServiceManager.report(V2RayServiceManager.STATE_RUNNING)
        waitUntil { adDialog() != null }
        val dialog = adDialog()!!
        dialog.findViewById<View>(R.id.qr_save_img).performClick()
        assertView(fragment.requireActivity(), "https://www.example.com/promo1")
        // Tapping the image also dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun adSwitchesFailClosed() {
        // A null ad leaves out the "ad" key entirely.
        fun apply(ad: JSONObject?) = AdManager.persistFromOfficial(JSONObject().apply { if (ad != null) put("ad", ad) })
        val all = """{"b1":"http://a/1.png","b1on":1,"b1i":"http://a/1","b2":"http://a/2.png","b2on":1,"b2i":"http://a/2","sp":"http://a/s.png","spon":1,"spi":"http://a/s","sec":0}"""

        apply(JSONObject(all).put("on", 1))
        assertTrue(AdManager.isBanner1Enabled() && AdManager.isBanner2Enabled() && AdManager.isSplashEnabled())
        assertEquals("http://a/2.png", mmkv.decodeString("ad_url_2"))
        // A configured sec of 0 is read back as 1.
        assertEquals(1, AdManager.splashSec())

        // Three off cases are checked: on set to 0, on missing, and no ad object at all. Each one
        // stores ad_show 0 and clears every URL and link.
        for (off in listOf(JSONObject(all).put("on", 0), JSONObject(all), null)) {
            apply(off)
            assertFalse(off.toString(), AdManager.anyEnabled())
            assertEquals(0, mmkv.decodeInt("ad_show", -1))
            assertEquals(listOf("", "", ""), listOf(AdManager.banner1Url(), AdManager.banner2Intent(), AdManager.splashUrl()))
            assertEquals("", mmkv.decodeString("ad_url"))
        }

        // A slot whose switch is missing or not 1 stays off while the others show.
        apply(JSONObject(all).put("on", 1).put("b1on", 2).also { it.remove("spon") })
        assertEquals(listOf(false, true, false), listOf(AdManager.isBanner1Enabled(), AdManager.isBanner2Enabled(), AdManager.isSplashEnabled()))
        // The link of a slot that is switched off is cleared as well.
        assertEquals("", AdManager.banner1Intent())
    }

    /**
     * The VIEW intent is taken off the queue of activities started from this particular activity.
     */
    private fun assertView(from: Activity, url: String) {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }
}
