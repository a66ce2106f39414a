/*
 * Only triggers a boot fetch; its result is discarded and failures are just printed.
 */
package io.ixvabex.shield.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 预热 boot 数据，无论成功与否最后都回调 onDone
suspend fun getVipList(onDone: Runnable?) {
    try {
        withContext(Dispatchers.IO) { Requests.fetchBootSync() }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        onDone?.run()
    }
}
