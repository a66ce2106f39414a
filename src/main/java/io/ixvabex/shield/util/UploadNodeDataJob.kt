/*
 * Sends host on the IO dispatcher and discards the rpc result; any exception is only logged as a
 * warning and never reaches the caller.
 */
package io.ixvabex.shield.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 上报当前使用的节点（gate RPC `node.report`）。body {host}；失败只记日志。
 */
suspend fun uploadNodeDataJob(host: String) {
    try {
        withContext(Dispatchers.IO) { Requests.rpc("node.report", JSONObject().put("host", host)) }
    } catch (e: Exception) {
        OgLog.w("node.report: ${e.message}")
    }
}
