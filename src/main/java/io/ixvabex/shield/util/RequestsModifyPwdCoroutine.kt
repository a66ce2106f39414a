/*
 * Changes the password through an RPC on the IO dispatcher and reports code 1000, or code 500 with
 * the exception message, to the callback as JSON.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun Requests.modifyPwdCoroutine(postCallback: PostCallback, password: String) {
    try {
        withContext(Dispatchers.IO) {
            modifyPwdRpc(password)
        }
        postCallback.onPostComplete(JSONObject().put("code", 1000).put("msg", "密码修改成功").toString())
    } catch (e: Exception) {
        postCallback.onPostComplete(JSONObject().put("code", 500).put("msg", e.message).toString())
    }
}
