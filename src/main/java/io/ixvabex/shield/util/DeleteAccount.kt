/*
 * Calls the user.delete RPC on the IO dispatcher and reports the result to postCallback as a
 * string.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun deleteAccount(postCallback: PostCallback) {
    try {
        withContext(Dispatchers.IO) { Requests.rpc("user.delete") }
        // Success is reported as JSON with code 1000 and a fixed message.
        val data = JSONObject()
        data.put("code", 1000)
        data.put("msg", "账号已注销")
        postCallback.onPostComplete(data.toString())
    } catch (e: Exception) {
        postCallback.onPostComplete("-1")
    }
}
