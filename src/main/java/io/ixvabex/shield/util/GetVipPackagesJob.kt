/*
 * Any exception from getVipPackages or from its wrapping becomes the "-1" callback, so the caller
 * gets a result rather than an exception.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback

// boot 的 pkg 套餐以遗留格式回调；出错时回调 "-1"
suspend fun getVipPackagesJob(postCallback: PostCallback) {
    try {
        postCallback.onPostComplete(Requests.wrapLegacyOk(getVipPackages()))
    } catch (e: Exception) {
        postCallback.onPostComplete("-1")
    }
}
