/*
 * Binds a referrer ID for a logged-in user and reports the outcome to the callback as a JSON
 * string, code 1000 on success or 500 on failure. After the bind, the recommend dashboard is
 * fetched and its sum, hours and text cached in MMKV, with any failure there swallowed.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun referrerIdTask(postCallback: PostCallback, id: String) {
    // Without login the bind RPC is never sent.
    if (!Utils.loginStatus) {
        postCallback.onPostComplete(
            JSONObject()
                .put("code", 500)
                .put("msg", "请先注册账号后再填写推荐人 ID")
                .toString()
        )
        return
    }
    val data = try {
        withContext(Dispatchers.IO) { referrerIdBind(id) }
    } catch (e: Exception) {
        postCallback.onPostComplete(
            JSONObject().put("code", 500).put("msg", e.message ?: "绑定失败").toString()
        )
        return
    }
    // recommend 端点若失败，本地保留上次快照，不阻塞绑定回调。
    runCatching { withContext(Dispatchers.IO) { referrerIdRecommend() } }.getOrNull()?.let { rd ->
        runCatching {
            Requests.mmkv.encode("recommend_sum", rd.optString("sum", "0"))
            Requests.mmkv.encode("recommend_hours", rd.optString("hours", "0"))
            // An empty text keeps whatever text was cached before.
            rd.optString("text", "").takeIf { it.isNotEmpty() }?.let { Requests.mmkv.encode("recommend_text", it) }
        }
    }
    // If building or delivering the success payload throws, the callback is called again with code
    // 500.
    runCatching {
        postCallback.onPostComplete(
            JSONObject()
                .put("code", 1000)
                .put("msg", data.optString("msg", "推荐绑定成功"))
                .put("data_plain", data)
                .toString()
        )
    }.onFailure { e ->
        postCallback.onPostComplete(
            JSONObject()
                .put("code", 500)
                .put("msg", e.message ?: "绑定失败")
                .toString()
        )
    }
}
