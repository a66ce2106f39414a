/*
 * The switch runs on the caller's dispatcher; only onDone is moved to the main thread.
 */
package io.ixvabex.shield.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 切到设备游客账号后在主线程回调 onDone
suspend fun switchToDeviceAccountAsyncJob(onDone: Runnable?) {
    Requests.switchToDeviceAccountSync()
    withContext(Dispatchers.Main) { onDone?.run() }
}
