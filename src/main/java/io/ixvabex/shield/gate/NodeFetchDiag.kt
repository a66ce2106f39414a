/*
 * Writes node-fetch steps to OgLog and posts JSON through HttpURLConnection, the platform stack,
 * as an alternative to GateClient's OkHttp path. dump adds GateClient's socket state to a log
 * line.
 */
package io.ixvabex.shield.gate

import io.ixvabex.shield.util.OgLog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Diagnostics of the node fetch race, and the platform HTTP stack (HttpURLConnection) as one racer. */
object NodeFetchDiag {

    fun log(msg: String) {
        OgLog.i("node-fetch $msg")
    }

    fun dump(tag: String) {
        OgLog.d("node-fetch [$tag] ${GateClient.debugState()}")
    }

    /** Never throws: a failure answers its description, since the caller only logs the text. */
    fun httpUrlPost(url: String, body: JSONObject, timeoutMs: Int): String = try {
        post(url, body, timeoutMs)
    } catch (e: Exception) {
        "ERR ${e.javaClass.simpleName}: ${e.message}"
    }

    /**
     * Unlike httpUrlPost, this throws: IOException on a network error or non-2xx status,
     * JSONException on a body that is not JSON.
     */
    fun fetchNodesPlatform(url: String, body: JSONObject, timeoutMs: Long): JSONObject =
        JSONObject(post(url, body, timeoutMs.toInt()))

    private fun post(url: String, body: JSONObject, timeoutMs: Int): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Reading responseCode sends the request; a status outside 200..299 throws before any
            // body is read.
            if (code !in 200..299) throw IOException("http $code")
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            conn.disconnect()
        }
    }
}
