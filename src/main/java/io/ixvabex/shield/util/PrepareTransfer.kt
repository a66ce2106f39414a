/*
 * Asks the node.proxy RPC for a host on the IO dispatcher and hands the callback a data array with
 * one server entry; any exception yields "-1" instead.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun prepareTransfer(postCallback: PostCallback) {
    try {
        val d = withContext(Dispatchers.IO) {
            Requests.rpc("node.proxy")
        }
        val arr = JSONArray()
        arr.put(JSONObject().put("server", d.optString("host")))
        postCallback.onPostComplete(JSONObject().put("data", arr).toString())
    } catch (e: Exception) {
        e.printStackTrace()
        postCallback.onPostComplete("-1")
    }
}
