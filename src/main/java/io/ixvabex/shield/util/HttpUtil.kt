/*
 * Small networking helpers: convert host names to ASCII, resolve them to ordered IP strings, and
 * build HttpURLConnections that can go through a local HTTP proxy.
 */
package io.ixvabex.shield.util

import java.net.HttpURLConnection
import java.net.IDN
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Inet6Address
import java.net.Proxy
import java.net.URL

object HttpUtil {

    fun toIdnDomain(domain: String): String {
        if (Utils.isPureIpAddress(domain)) {
            return domain
        }

        // Only names containing non-ASCII characters are converted. For example, "bücher.example"
        // becomes "xn--bcher-kva.example", and ASCII names come back unchanged.
        if (domain.any { it.code >= 128 }) {
            return IDN.toASCII(domain, IDN.ALLOW_UNASSIGNED)
        }

        return domain
    }

    fun resolveHostToIP(host: String, ipv6Preferred: Boolean = false): List<String>? {
        return try {
            if (Utils.isPureIpAddress(host)) {
                // An IP literal returns null, not a one-item list, so callers must treat null as
                // meaning "no lookup".
                return null
            }

            val addresses = InetAddress.getAllByName(host)
            if (addresses.isEmpty()) return null

            val sorted = if (ipv6Preferred) {
                // The sorts are stable and false sorts before true, so the address family is
                // reordered while the resolver's order within each family is kept.
                addresses.sortedByDescending { it is Inet6Address }
            } else {
                addresses.sortedBy { it is Inet6Address }
            }

            val ips = sorted.mapNotNull { it.hostAddress }
            OgLog.i("Resolved IPs for $host: ${ips.joinToString()}")
            ips
        } catch (e: Exception) {
            OgLog.e("Failed to resolve host to IP", e)
            null
        }
    }

    fun createProxyConnection(
        urlStr: String,
        port: Int,
        connectTimeout: Int = 15000,
        readTimeout: Int = 15000,
        needStream: Boolean = false
    ): HttpURLConnection? {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            // A port of 0 means a direct connection. Any other port sends the request through an
            // HTTP proxy on loopback at that port.
            conn = (if (port == 0) {
                url.openConnection()
            } else {
                url.openConnection(
                    Proxy(
                        Proxy.Type.HTTP,
                        InetSocketAddress("127.0.0.1", port)
                    )
                )
            } as HttpURLConnection)
            conn.apply {
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                // For one-shot requests, redirects are not followed and caching is off. Streaming
                // callers keep the defaults.
                if (!needStream) {
                    setRequestProperty("Connection", "close")
                    this.instanceFollowRedirects = false
                    this.useCaches = false
                }
            }

            url.userInfo?.let { userInfo ->
                val encodedAuth = Utils.encode(Utils.urlDecode(userInfo))
                conn.setRequestProperty("Authorization", "Basic $encodedAuth")
            }
            return conn
        } catch (e: Exception) {
            OgLog.e("Failed to create proxy connection", e)
            conn?.disconnect()
            return null
        }
    }
}
