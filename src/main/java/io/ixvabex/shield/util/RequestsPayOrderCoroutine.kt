/*
 * Creates a payment order for a package and reports it to the callback as JSON: ec 0 with the
 * order fields under d on success, or ec 5000 with the message under em on failure.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun Requests.payOrderCoroutine(
    payType: String,
    postCallback: PostCallback,
    packageId: Int,
) {
    try {
        // Maps the payment display name to its wire code, e.g. "支付宝" becomes "alipay"; any other
        // name throws before any request is sent and yields the ec 5000 reply.
        val pt = when (payType) {
            "微信", "微信支付" -> "wxpay"
            "支付宝" -> "alipay"
            else -> throw IllegalArgumentException("仅支持微信/支付宝")
        }
        val data = withContext(Dispatchers.IO) {
            payOrderData(packageId, pt)
        }
        postCallback.onPostComplete(
            JSONObject()
                .put("ec", 0)
                .put(
                    "d",
                    JSONObject()
                        .put("pay_url", data.optString("url"))
                        .put("pay_channel", data.optString("ch"))
                        .put("order_number", data.optString("ono"))
                        .put("pay_type", data.optString("pt"))
                )
                .toString()
        )
    } catch (e: Exception) {
        postCallback.onPostComplete(
            JSONObject()
                .put("ec", 5000)
                .put("em", e.message ?: "pay fail")
                .toString()
        )
    }
}
