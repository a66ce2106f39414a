/*
 * Returns an empty object when pkg is absent; fetch exceptions propagate to the caller.
 */
package io.ixvabex.shield.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 从 boot 数据取 pkg 套餐信息
suspend fun getVipPackages(): JSONObject {
    return withContext(Dispatchers.IO) {
        Requests.fetchBootSync().optJSONObject("pkg") ?: JSONObject()
    }
}
