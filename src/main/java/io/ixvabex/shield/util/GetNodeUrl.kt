/*
 * Takes no input and returns nothing, so callers get no URL.
 */
package io.ixvabex.shield.util

// 只输出一条日志
fun getNodeUrl() {
    OgLog.d("getNodeUrl: unified gate channel")
}
