/*
 * Drives the visitor path on an install record whose firstInstallTime the test sets. The first
 * start of an install shows the welcome dialog and the device account's details. A pause and
 * resume in the same install must refresh the data without a new dialog or toast. A start under a
 * later firstInstallTime, with mmkv kept, must show a toast instead of the dialog.
 */
package io.ixvabex.shield

import android.os.Looper
import android.view.View
import io.ixvabex.shield.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Visitor session: without login the device account is used, welcomed once per install. */
class VisitorJobTest : HomeSteps() {

    @Test
    fun deviceAccountIsShownAndWelcomedOncePerInstall() {
        // The system's record of this install.
        val install = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // A fixed time, so that adding a day below makes the record a different install.
        install.firstInstallTime = 1_750_000_000_000L
        val first = startVisitor()
        waitUntil { dialog()?.text(R.id.title) == "恭喜获得免费会员" }
        val session = gate.session(Utils.deviceID)
        assertEquals("", session.getString("acc"))
        assertFalse(Utils.loginStatus)
        assertEquals(session.getLong("uid").toString(), home.text(R.id.user_gid))
        assertEquals("到期时间：" + session.getString("exp"), home.text(R.id.tv_expired_date))
        // Just under 24 h is left at this point, and it is shown rounded down as 23 hours.
        assertEquals("标准会员 · 剩余 23 小时", home.text(R.id.user_account_info))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer_input_referrerID).visibility)
        // Back on home in the same install: refreshed, but no welcome again.
        val shown = ShadowDialog.getShownDialogs().size
        // -1 marks the value as stale, so the wait below sees the refresh write 0.
        mmkv.encode("vip_grade", -1)
        first.pause().resume()
        waitUntil { mmkv.decodeInt("vip_grade") == 0 }
        // Runs the main looper 2 s ahead so that a delayed dialog or toast would already have been
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertNull(toastText(home))
        // Installed anew with its data restored: the gate knows the device, so it is welcomed back.
        first.pause().stop().destroy()
        install.firstInstallTime += 86_400_000L
        startVisitor()
        waitUntil { toastText(home) != null }
        assertEquals("尊敬的老用户，欢迎回来。", toastText(home))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals(View.GONE, home.findViewById<View>(R.id.drawer_input_referrerID).visibility)
    }
}
