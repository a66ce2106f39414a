/*
 * Warms boot data off the main thread, then starts ad prefetch and reports success to onDone.
 */
package io.ixvabex.shield.util

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// boot 预热 + 广告预拉取
suspend fun getUrl(lifecycleOwner: LifecycleOwner, onDone: ((Boolean) -> Unit)?) {
    var ok = true
    try {
        withContext(Dispatchers.IO) { Requests.fetchBootSync() }
        // An Activity owner is itself a Context; a Fragment gives its context, null when detached,
        // which skips prefetch.
        val ctx = (lifecycleOwner as? Context)
            ?: (lifecycleOwner as? Fragment)?.context
        if (ctx != null) AdManager.prefetchAsync(ctx)
    } catch (e: Exception) {
        e.printStackTrace()
        ok = false
    }
    onDone?.invoke(ok)
}
