/*
 * A blocking disk cache for images, keyed by url. fileFor maps each url to a fixed file under
 * cacheDir/image_cache, getCachedImagePath checks that file without touching the network, and
 * cacheImage fills it. In both paths a file counts as cached only when it exists and is not empty.
 * No expiry is kept, so a file stays until the cache dir is cleared.
 */
package io.ixvabex.shield.util

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Images downloaded once into the app's cache dir, one file per url (named by the url's MD5). */
object ImageCacheManager {

    private fun fileFor(context: Context, url: String): File {
        val md5 = MessageDigest.getInstance("MD5").digest(url.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, so the name is 32 characters long; a
        // negative byte prints its low eight bits, so -1 gives ff.
        val name = md5.joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "image_cache"), name)
    }

    /** The cached file's path, or null while the url has not been downloaded. */
    fun getCachedImagePath(context: Context, url: String): String? {
        if (url.isBlank()) return null
        val file = fileFor(context, url)
        return if (file.exists() && file.length() > 0L) file.absolutePath else null
    }

    /**
     * Blocking: answers the cached file, or downloads it first. The download goes to a temporary
     * file that is renamed when complete, so a partial image is never taken as cached. Null on any
     * failure.
     */
    fun cacheImage(context: Context, url: String): File? {
        if (url.isBlank()) return null
        val file = fileFor(context, url)
        if (file.exists() && file.length() > 0L) return file
        val tmp = File(file.parentFile, file.name + ".tmp")
        return try {
            file.parentFile?.mkdirs()
            val conn = URL(url).openConnection()
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            try {
                // Non-HTTP connections, such as file urls, skip the status check; for HTTP, only a
                // 2xx response is written to disk.
                if (conn is HttpURLConnection && conn.responseCode !in 200..299) {
                    OgLog.w("image cache: HTTP ${conn.responseCode} $url")
                    return null
                }
                conn.getInputStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            } finally {
                (conn as? HttpURLConnection)?.disconnect()
            }
            if (tmp.length() > 0L && tmp.renameTo(file)) file else null
        } catch (e: Exception) {
            OgLog.w("image cache: ${e.message} $url")
            null
        } finally {
            // This runs on every path: after a successful rename the temp file is already gone,
            // and otherwise this drops a partial download.
            tmp.delete()
        }
    }
}
