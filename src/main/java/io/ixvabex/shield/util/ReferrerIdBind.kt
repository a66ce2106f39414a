package io.ixvabex.shield.util

import org.json.JSONObject

/**
 * 绑定推荐人 ID（gate RPC `user.bind_referrer`）。body {rid, did}。
 */
suspend fun referrerIdBind(id: String): JSONObject {
    // Auth is settled before binding; the id is trimmed first.
    Requests.ensureAuthSync()
    return Requests.rpc("user.bind_referrer", JSONObject().put("rid", id.trim()).put("did", Utils.deviceID))
}
