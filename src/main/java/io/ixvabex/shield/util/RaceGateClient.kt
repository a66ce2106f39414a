/*
 * Races the gate HTTP client for the node list with an 8000 ms limit; on ec 0 it completes the
 * shared winner with d, otherwise it records the error in lastErr and logs the elapsed time since
 * raceStart.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.gate.NodeFetchDiag
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun raceGateClient(
    ct: String?,
    raceStart: Long,
    winner: CompletableDeferred<JSONObject>,
    lastErr: Ref.ObjectRef<Exception?>,
) {
    try {
        // A null ct throws here and is recorded as a failure like any other.
        val body = GateClient.fetchNodesHttp(ct!!, 8000L)
        if (body.optInt("ec", -1) != 0) {
            throw IllegalStateException(body.optString("em", "http rpc error"))
        }
        val d = body.optJSONObject("d") ?: JSONObject()
        NodeFetchDiag.log("OKHTTP job WIN items=${d.optJSONArray("items")?.length() ?: -1} +${System.currentTimeMillis() - raceStart}ms")
        // Has no effect if another job already completed winner, so the first success wins.
        winner.complete(d)
    } catch (e: Exception) {
        lastErr.element = e
        NodeFetchDiag.log("OKHTTP job FAIL ${e.javaClass.simpleName}: ${e.message} +${System.currentTimeMillis() - raceStart}ms")
        OgLog.w("http nodes: ${e.message}")
    }
}
