/*
 * Prepares a node list for selectServer. It reconnects the gate when it is unhealthy, gives
 * GateClient the stored token or authenticates afresh, then races the node connect. The returned
 * pair holds the raw result and the wrapped items; the second part is null when expired is 1 or
 * items is empty.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.gate.NodeFetchDiag
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Requests.fetchServiceList(selectServer: String): Pair<JSONObject, String?> {
    NodeFetchDiag.dump("prepareService.begin")
    val reconnected = GateClient.reconnectIfUnhealthy()
    NodeFetchDiag.log("reconnectIfUnhealthy=$reconnected ${GateClient.debugState()}")
    NodeFetchDiag.dump("prepareService.afterReconnect")
    val tk = Utils.token
    if (tk.isNotEmpty()) {
        GateClient.token = tk
    } else {
        // With no stored token, it authenticates before the first attempt instead of waiting for
        // that attempt to fail.
        ensureAuthSync(true)
    }
    val result = try {
        raceNodeConnect(selectServer)
    } catch (e: Exception) {
        // 鉴权失败时重新认证后重试一次
        val msg = e.message ?: ""
        // Only a failure whose message holds one of these markers gets the single retry; any other
        // failure, or a second failure, is thrown to the caller.
        val needAuth =
            msg.contains("4010") || msg.contains("未绑定") || msg.contains("auth required")
        if (!needAuth) throw e
        ensureAuthSync(true)
        raceNodeConnect(selectServer)
    }
    val items = result.optJSONArray("items") ?: JSONArray()
    val expired = result.optInt("expired", 0) == 1
    val nodePayload = if (expired || items.length() == 0) null else wrapNodeItems(items).toString()
    return result to nodePayload
}
