/*
 * Sends the six arguments under their short keys and returns the rpc result as it comes. It does
 * no storing and no catching of its own, so a failure reaches the caller.
 */
package io.ixvabex.shield.util

import org.json.JSONObject

/**
 * 账号登录（gate RPC `auth.login`）。body {acc, pwd, did, ch, ip, ver}。
 */
suspend fun loginData(
    account: String,
    password: String,
    deviceID: String,
    channelSource: String,
    ip: String,
    version: String,
): JSONObject {
    return Requests.rpc(
        "auth.login",
        JSONObject().put("acc", account).put("pwd", password).put("did", deviceID).put("ch", channelSource)
            .put("ip", ip).put("ver", version)
    )
}
