/*
 * Sends an auth.register RPC with account, password, device ID and the official channel, returning
 * its JSON result.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.ShieldConfig
import org.json.JSONObject

suspend fun registerData(account: String, password: String, deviceID: String): JSONObject {
    return Requests.rpc(
        "auth.register",
        JSONObject().put("acc", account).put("pwd", password).put("did", deviceID).put("ch", ShieldConfig.OFFICIAL_CHANNEL)
    )
}
