/*
 * Reads messages from boot data on the IO dispatcher and reports the outcome through the callback.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 从 boot 数据的 msg.items 读取消息并持久化，以遗留格式回调；出错时回调 "-1"。
 */
suspend fun getMessage(postCallback: PostCallback) {
    try {
        val items = withContext(Dispatchers.IO) {
            val boot = Requests.fetchBootSync()
            val msg = boot.optJSONObject("msg")
            // A missing msg object or items array falls back to an empty array, so persistence
            // still runs with no entries.
            val arr = msg?.optJSONArray("items") ?: JSONArray()
            Requests.persistMessages(arr)
        }
        postCallback.onPostComplete(Requests.wrapLegacyOk(items))
    } catch (e: Exception) {
        OgLog.e("getMessage error: ${e.message}")
        postCallback.onPostComplete("-1")
    }
}
