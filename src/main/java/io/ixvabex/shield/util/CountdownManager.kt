/*
 * Keeps a 24-hour cooldown as one end timestamp in the default MMKV, and every query works out the
 * time left from the wall clock. Before startCountdown has ever run, the stored end is 0, so the
 * cooldown counts as finished.
 */
package io.ixvabex.shield.util

import android.content.Context
import com.tencent.mmkv.MMKV
import java.util.Locale

/**
 * The free-trial cooldown: startCountdown stores when it ends in MMKV, so it keeps running across
 * starts of the app.
 */
class CountdownManager(context: Context) {

    private val mmkv = MMKV.defaultMMKV()

    private fun remainingMillis(): Long =
        mmkv.decodeLong(KEY_END, 0L) - System.currentTimeMillis()

    fun isCountdownFinished(): Boolean = remainingMillis() <= 0L

    fun startCountdown() {
        mmkv.encode(KEY_END, System.currentTimeMillis() + COOLDOWN_MS)
    }

    /** The time left as HH:mm:ss, rounded up to the second; "00:00:00" once finished. */
    fun formatRemainingTime(): String {
        // Adding 999 rounds up, so 1001 ms left shows 00:00:02; a negative remainder clamps to 0.
        val seconds = ((remainingMillis() + 999L) / 1000L).coerceAtLeast(0L)
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    private companion object {
        const val KEY_END = "free_trial_countdown_end"
        const val COOLDOWN_MS = 24 * 60 * 60 * 1000L
    }
}
