/*
 * Fetches the user.devices RPC on the IO dispatcher and passes its items, reshaped by
 * Requests.wrapLegacyOk, to the callback.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun getDevices(postCallback: PostCallback) {
    try {
        val devices = withContext(Dispatchers.IO) { Requests.rpc("user.devices") }
        // A missing items array becomes an empty list rather than a failure.
        val arr = devices.optJSONArray("items") ?: JSONArray()
        val legacy = Requests.wrapLegacyOk(arr)
        postCallback.onPostComplete(legacy)
    } catch (e: Exception) {
        postCallback.onPostComplete("-1")
    }
}
