/*
 * Lists the network interfaces on the IO dispatcher and reports the first IPv4 address found on an
 * interface that is up and not loopback, in the order the system lists them. If any exception
 * occurs or no such address exists, the callback gets "-1".
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本机 IPv4 地址（取自已启用的非回环网卡）；取不到时回调 "-1"。
 */
suspend fun initIPJob(postCallback: PostCallback) {
    val ip = try {
        withContext(Dispatchers.IO) {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress
        }
    } catch (e: Exception) {
        null
    }
    postCallback.onPostComplete(ip ?: "-1")
}
