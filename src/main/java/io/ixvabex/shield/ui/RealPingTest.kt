/*
 * Decodes node content into a profile, runs a real ping through the fragment, and passes the delay
 * to the callback. Any exception is printed and swallowed, so in that case the callback is never
 * called.
 */
package io.ixvabex.shield.ui

import io.ixvabex.shield.dto.ProfileItem
import io.ixvabex.shield.handler.AngConfigManager
import io.ixvabex.shield.handler.PingCallBack
import io.ixvabex.shield.util.OgLog
import io.ixvabex.shield.util.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun realPingTest(
    nodeContent: String,
    fragment: MainFragment,
    pingCallBack: PingCallBack
) {
    try {
        val decode = Utils.decode(nodeContent)
        // Content that gives no config only logs and returns, so the callback never fires.
        val config: ProfileItem = AngConfigManager.getConfig(decode) ?: run {
            OgLog.d("realPingTest: config为null")
            return
        }
        val delay = fragment.startRealPing(config)
        // The result is delivered on the Main dispatcher so the callback can update views
        // directly.
        withContext(Dispatchers.Main) {
            pingCallBack.onPingResult(delay)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
