/*
 * Unlike the code/msg jobs, a success goes through wrapLegacyOk and a failure is reported as ec
 * 5000 with em set to the message.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 移除设备（gate RPC `user.remove_device`）。body {did}；d.force_logout 为 1 时本机已被移出，切回设备游客账号。
 */
suspend fun removeDeviceJob(postCallback: PostCallback, device: String) {
    try {
        val d = withContext(Dispatchers.IO) {
            Requests.ensureAuthSync()
            val d = Requests.rpc("user.remove_device", JSONObject().put("did", device))
            // The switch happens inside the IO block, before the callback, so the caller is
            // already on the device account when the result arrives.
            if (d.optInt("force_logout", 0) == 1) Requests.switchToDeviceAccountSync()
            d
        }
        postCallback.onPostComplete(Requests.wrapLegacyOk(d))
    } catch (e: Exception) {
        postCallback.onPostComplete(JSONObject().put("ec", 5000).put("em", e.message).toString())
    }
}
