/*
 * Loads the session on the IO dispatcher, applies its auth state and legacy fields through
 * Requests, then reports code 1000 with the data or 500 with the error message; a null callback
 * only skips reporting.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun refreshProfileTask(postCallback: PostCallback?, force: Boolean) {
    try {
        val data = withContext(Dispatchers.IO) { refreshProfileData(force) }
        // 本地已登录或 session 返回 logged 时视为已登录。
        Requests.applyAuth(data, Utils.loginStatus || data.optBoolean("logged", false))
        // 补充旧版字段。
        Requests.enrichAuthLegacy(data)
        postCallback?.onPostComplete(JSONObject().put("code", 1000).put("data_plain", data).toString())
    } catch (e: Exception) {
        postCallback?.onPostComplete(
            JSONObject().put("code", 500).put("msg", e.message ?: "refresh fail").toString()
        )
    }
}
