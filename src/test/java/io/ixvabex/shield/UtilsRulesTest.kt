/*
 * Checks the input validators on fixed strings and calculateRemainingTime on timestamps built
 * relative to now. It then follows membership through the home screen: after the gate's expiry for
 * the device is moved, refresh asks home to reload and waits until mmkv's exp_ts equals the
 * gate's, and only then are the Utils values read.
 */
package io.ixvabex.shield

import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.dto.RemainingTime
import io.ixvabex.shield.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UtilsRulesTest : AccountSteps() {

    @Test
    fun accountInputsAreSixToSixteenLettersOrDigitsAndIdsDigitsOnly() {
        for (ok in listOf("abc123", "ABCdef", "1234567890123456")) assertTrue(ok, Utils.isInputValid(ok))
        // Rejected: empty, 5 and 17 characters, a space, an underscore, non-ASCII letters, and a
        // trailing newline. The last one means the whole string must match, with no final line
        // break let through.
        for (bad in listOf("", "abc12", "12345678901234567", "abc 123", "abc_123", "密码密码密码", "abc123\n")) {
            assertFalse(bad, Utils.isInputValid(bad))
        }
        for (ok in listOf("7", "100001")) assertTrue(ok, Utils.isNumericOnly(ok))
        // Fullwidth digits are rejected as well, so only ASCII 0-9 count, not every Unicode digit;
        // a sign, a decimal point or a leading space also fail.
        for (bad in listOf("", "10a001", "-1", "1.5", "１２３", " 12")) assertFalse(bad, Utils.isNumericOnly(bad))
    }

    @Test
    fun remainingTimeInLargestWholeUnitMinutesRoundedUp() {
        // Formats now plus s seconds in local time, in the pattern that calculateRemainingTime is
        // expected to parse.
        fun inSeconds(s: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() + s * 1000))
        // 3 days 1 hour gives "3" in days: the largest whole unit, rounded down.
        assertEquals(RemainingTime("3", "天"), Utils.calculateRemainingTime(inSeconds(3 * 86400 + 3600)))
        assertEquals(RemainingTime("5", "小时"), Utils.calculateRemainingTime(inSeconds(5 * 3600 + 600)))
        // 90 seconds gives 2 minutes, because minutes are rounded up.
        assertEquals(RemainingTime("2", "分钟"), Utils.calculateRemainingTime(inSeconds(90)))
        // A string of epoch seconds is accepted too: 2 days and 60 s gives "2" in days.
        assertEquals(RemainingTime("2", "天"), Utils.calculateRemainingTime((System.currentTimeMillis() / 1000 + 2 * 86400 + 60).toString()))
        // A past time, an empty string and text that isn't a date must all give the same expired
        // result.
        for (lapsed in listOf(inSeconds(-60), "", "not a date")) {
            assertEquals(lapsed, RemainingTime("会员已过期", ""), Utils.calculateRemainingTime(lapsed))
        }
    }

    @Test
    fun membershipFollowsTheStoredSession() {
        val home = startHome().get()
        val did = Utils.deviceID
        assertTrue(Utils.isMembershipActive())
        // A fresh start leaves about 86400 s; the 120 s margin covers the time spent before the
        // check.
        assertTrue(Utils.remainingSeconds().toString(), Utils.remainingSeconds() in 86400 - 120..86400)

        gate.setExpiry(did, System.currentTimeMillis() + 90 * 60 * 1000L)
        refresh(home, did)
        assertTrue(Utils.remainingSeconds() in 5400 - 120..5400)
        // 5400 s is 1.5 hours, shown as "1" in hours because that unit is rounded down.
        assertEquals(RemainingTime("1", "小时"), Utils.calculateRemainingTime(Utils.getExpireTime()))

        gate.setExpiry(did, System.currentTimeMillis() - 1000L)
        refresh(home, did)
        assertFalse(Utils.isMembershipActive())
        // An expiry 1 s in the past gives 0, never a negative count.
        assertEquals(0, Utils.remainingSeconds())
        waitUntil { home.text(R.id.user_account_info) == "会员已过期" }
        // The default true means a missing key would fail this check, so expire_state must have
        // been written false.
        assertFalse(mmkv.decodeBool("expire_state", true))
    }

    /** Home's own refresh of the account, until it has stored the gate's expiry. */
    private fun refresh(home: HomeShellActivity, did: String) {
        mainFragment(home)!!.updateUserData(true)
        waitUntil { mmkv.decodeLong("exp_ts", 0L) == gate.session(did).getLong("exp_ts") }
    }
}
