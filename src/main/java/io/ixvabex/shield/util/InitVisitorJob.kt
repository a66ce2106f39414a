/*
 * Signs in as the device account and reports the loaded session. On the IO dispatcher it sends
 * did, ch and the stored ip to auth.device and gives the reply to applyAuth with false.
 * loadSession(false) runs only after applyAuth returns, and its data is reported under code 1000.
 * Any exception in either step gives code 500 with the message.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.ShieldConfig
import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 游客身份：本机设备账号登录（gate RPC `auth.device`）后取其资料，回调 {code, data_plain}。
 */
suspend fun initVisitorJob(postCallback: PostCallback) {
    try {
        val data = withContext(Dispatchers.IO) {
            val p = JSONObject()
                .put("did", Utils.deviceID)
                .put("ch", ShieldConfig.OFFICIAL_CHANNEL)
                .put("ip", Utils.ip)
            Requests.applyAuth(Requests.rpc("auth.device", p), false)
            Requests.loadSession(false)
        }
        postCallback.onPostComplete(JSONObject().put("code", 1000).put("data_plain", data).toString())
    } catch (e: Exception) {
        postCallback.onPostComplete(JSONObject().put("code", 500).put("msg", e.message ?: "visitor fail").toString())
    }
}
