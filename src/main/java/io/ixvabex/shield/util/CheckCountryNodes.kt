/*
 * Runs ensureAuthSync and fetchNodeList on the IO dispatcher, then reports to onResult whether any
 * items came back, with a message that is empty on success.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.ui.SelectLineActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkCountryNodes(country: String, onResult: (Boolean, String) -> Unit) {
    try {
        val raw = withContext(Dispatchers.IO) {
            Requests.ensureAuthSync()
            Requests.fetchNodeList(country)
        }
        val items = raw.optJSONArray("items")
        if (items == null || items.length() <= 0) {
            val msg = if (country == SelectLineActivity.AUTO_LINE) "暂无可用节点"
            else "当前国家暂无节点，请切换别的国家"
            onResult(false, msg)
            return
        }
        onResult(true, "")
    } catch (e: Exception) {
        onResult(false, e.message ?: "网络异常")
    }
}
