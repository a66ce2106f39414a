/*
 * Runs the order query RPC off the main thread and turns its reply or failure into a JSON string.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 按订单号 ono 查询订单状态，结果转换为 ec / d.order_status 形式回调
suspend fun getOrderResult(postCallback: PostCallback, payOrder: String) {
    try {
        val data = withContext(Dispatchers.IO) {
            Requests.rpc("order.query", JSONObject().put("ono", payOrder))
        }
        postCallback.onPostComplete(
            JSONObject().put("ec", 0).put("d", JSONObject().put("order_status", data.optInt("st"))).toString()
        )
    } catch (e: Exception) {
        // A null exception message drops the em key entirely.
        postCallback.onPostComplete(JSONObject().put("ec", 5000).put("em", e.message).toString())
    }
}
