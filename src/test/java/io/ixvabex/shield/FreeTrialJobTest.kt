/*
 * Drives the free-trial screen through two states. Without a cooldown, the claim button shows its
 * starting label, and a tap gets a refusing toast. The progress bar is hidden again and
 * CountdownManager still reports its countdown finished, so a refused claim starts no wait. With a
 * countdown started before the screen opens, the state line shows the time left and a tap opens an
 * offer dialog instead of calling out. The dialog's first button starts RecommendActivity and its
 * second PurchaseActivity.
 */
package io.ixvabex.shield

import android.view.View
import io.ixvabex.shield.activity.PurchaseActivity
import io.ixvabex.shield.activity.RecommendActivity
import io.ixvabex.shield.activity.UserFreeTrialActivity
import io.ixvabex.shield.util.CountdownManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FreeTrialJobTest : AccountSteps() {

    @Test
    fun claimAnswersNotOpenAndStartsNoCooldown() {
        val home = startHome().get()
        home.findViewById<View>(R.id.drawer_free_trial).performClick()
        val trial = open(UserFreeTrialActivity::class.java, nextStarted(UserFreeTrialActivity::class.java))
        assertEquals("立即领取", trial.text(R.id.tv_free_trial_state))
        trial.findViewById<View>(R.id.card_btn_get_free_trial).performClick()
        waitUntil { toastText(trial) != null }
        assertEquals("未开放", toastText(trial))
        assertEquals(View.GONE, trial.findViewById<View>(R.id.progress_bar_state).visibility)
        assertTrue(CountdownManager(app).isCountdownFinished())
    }

    @Test
    fun cooldownShowsTimeLeftAndTapOffersReferralOrPlans() {
        CountdownManager(app).startCountdown()
        val trial = open(UserFreeTrialActivity::class.java)
        // The countdown has just started, so the time left reads 23 or 24 hours, depending on
        // whether a second has already passed. The message argument prints the actual text on
        // failure.
        assertTrue(trial.text(R.id.tv_free_trial_state), trial.text(R.id.tv_free_trial_state).matches(Regex("下次领取还需 2[34]:\\d\\d:\\d\\d")))
        trial.findViewById<View>(R.id.card_btn_get_free_trial).performClick()
        // A tap during the cooldown only shows the dialog, hence no toast.
        val offer = dialog()!!
        assertEquals(app.getString(R.string.free_trial_dialog_title), offer.text(R.id.dialog_text_title))
        assertNull(toastText(trial))
        offer.findViewById<View>(R.id.dialog_btn_first).performClick()
        nextStarted(RecommendActivity::class.java)
        // A second tap opens the dialog again for the other choice.
        trial.findViewById<View>(R.id.card_btn_get_free_trial).performClick()
        dialog()!!.findViewById<View>(R.id.dialog_btn_second).performClick()
        nextStarted(PurchaseActivity::class.java)
    }
}
