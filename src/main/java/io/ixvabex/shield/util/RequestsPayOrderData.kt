/*
 * Makes sure auth is ready, then sends order.create with the package id, pay code, official
 * channel and device IP, and returns the RPC reply.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.ShieldConfig
import org.json.JSONObject

internal suspend fun Requests.payOrderData(packageId: Int, pt: String): JSONObject {
    ensureAuthSync()
    return rpc(
        "order.create",
        JSONObject()
            .put("pid", packageId)
            .put("pt", pt)
            .put("ch", ShieldConfig.OFFICIAL_CHANNEL)
            .put("ip", Utils.getIP()),
    )
}
