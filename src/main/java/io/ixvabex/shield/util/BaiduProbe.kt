/*
 * Times one HTTP request to a given url and reports the outcome as text. getSync sends a GET and
 * postSync sends a JSON body; both go through request. Any response, error codes included, gives
 * "HTTP <code> <ms>ms". An exception gives "FAIL <type>: <message> <ms>ms" instead of reaching the
 * caller.
 */
package io.ixvabex.shield.util

import java.net.HttpURLConnection
import java.net.URL

/** Reachability probes for the net-probe line: one request each, answered as a short status text. */
object BaiduProbe {

    fun getSync(url: String): String = request(url, null)

    fun postSync(url: String, body: String): String = request(url, body)

    private fun request(url: String, body: String?): String {
        // The clock starts before the connection opens, so the reported time covers connecting,
        // uploading the body and waiting for the status line.
        val t0 = System.currentTimeMillis()
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                if (body != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                "HTTP ${conn.responseCode} ${System.currentTimeMillis() - t0}ms"
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            "FAIL ${e.javaClass.simpleName}: ${e.message} ${System.currentTimeMillis() - t0}ms"
        }
    }
}
