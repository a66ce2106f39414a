/*
 * Runs fetchBootSync on the IO dispatcher; a failure is only printed and is not passed to the
 * caller.
 */
package io.ixvabex.shield.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 国家列表随 boot 数据写入 server_name
suspend fun initServiceNameJob() {
    try {
        withContext(Dispatchers.IO) { Requests.fetchBootSync() }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
