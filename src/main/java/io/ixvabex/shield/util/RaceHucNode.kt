/*
 * Runs the platform-stack job of the node-list race in the same shape as the gate-client job. Any
 * ec other than 0, or any thrown error, is stored in lastErr, logged with the HUC tag and the
 * elapsed ms since raceStart, and leaves winner untouched.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.gate.NodeFetchDiag
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Fetches the node list through the platform HTTP stack and completes [winner] on success.
private suspend fun raceHucNode(
    url: String,
    body: JSONObject,
    raceStart: Long,
    winner: CompletableDeferred<JSONObject>,
    lastErr: Ref.ObjectRef<Exception?>,
) {
    try {
        val env = NodeFetchDiag.fetchNodesPlatform(url, body, 8000L)
        // A missing ec reads as -1 and so counts as an error.
        if (env.optInt("ec", -1) != 0) throw IllegalStateException(env.optString("em", "huc rpc error"))
        // A missing d still wins as an empty object, which makes the logged item count -1.
        val d = env.optJSONObject("d") ?: JSONObject()
        NodeFetchDiag.log("HUC job WIN items=${d.optJSONArray("items")?.length() ?: -1} +${System.currentTimeMillis() - raceStart}ms")
        winner.complete(d)
    } catch (e: Exception) {
        lastErr.element = e
        NodeFetchDiag.log("HUC job FAIL ${e.javaClass.simpleName}: ${e.message} +${System.currentTimeMillis() - raceStart}ms")
        OgLog.w("huc nodes: ${e.message}")
    }
}
