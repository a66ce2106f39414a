/*
 * Runs registerData on the IO dispatcher. On success it reports code 1000 with msg and the result
 * under data_plain; any exception gives code 500 with the exception message.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Registering stores no session; the caller logs in with the same account afterwards.
 */
suspend fun registerJob(account: String, password: String, postCallback: PostCallback, deviceID: String) {
    try {
        val data = withContext(Dispatchers.IO) { registerData(account, password, deviceID) }
        postCallback.onPostComplete(
            JSONObject().put("code", 1000).put("msg", "注册成功").put("data_plain", data).toString()
        )
    } catch (e: Exception) {
        postCallback.onPostComplete(JSONObject().put("code", 500).put("msg", e.message ?: "注册失败").toString())
    }
}
