/*
 * One contender in a node-list race: calls node.connect through the gate with an 8000 ms timeout,
 * completes the shared winner with the response's d object, or records its exception in the shared
 * lastErr holder.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.gate.NodeFetchDiag
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import kotlin.jvm.internal.Ref

suspend fun raceNodeConnectWssJob(
    raceStart: Long,
    p: JSONObject,
    winner: CompletableDeferred<JSONObject>,
    lastErr: Ref.ObjectRef<Exception?>,
) {
    try {
        NodeFetchDiag.log("WSS job begin +${System.currentTimeMillis() - raceStart}ms")
        val r = GateClient.rpc("node.connect", p, 8000L)
        // A missing ec reads as -1, so only an explicit 0 counts as success.
        if (r.optInt("ec", -1) != 0) {
            throw IllegalStateException(r.optString("em", "rpc error"))
        }
        val d = r.optJSONObject("d") ?: JSONObject()
        NodeFetchDiag.log("WSS job WIN items=${d.optJSONArray("items")?.length() ?: -1} +${System.currentTimeMillis() - raceStart}ms")
        // If another contender already completed winner, this call returns false and this result
        // is dropped.
        winner.complete(d)
    } catch (e: Exception) {
        lastErr.element = e
        NodeFetchDiag.log("WSS job FAIL ${e::class.java.simpleName}: ${e.message} +${System.currentTimeMillis() - raceStart}ms")
        OgLog.w("wss node.connect: ${e.message}")
    }
}
