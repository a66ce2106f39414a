/*
 * Keeps a single WebSocket to the gate and matches each reply to its request by numeric id, while
 * frames without an id go to the registered push listeners. link() lazily opens or replaces the
 * socket, its callbacks feed onFrame and drop, and rpc parks a future in the link's pending map
 * until onFrame completes it or drop fails it. Node fetches can also go over plain HTTP through
 * fetchNodesHttp, and data unwraps the reply envelope for the node.connect helpers. token is read
 * when each frame is built, so setting it affects only later calls.
 */
package io.ixvabex.shield.gate

import io.ixvabex.shield.ShieldConfig
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The one connection to the gate: a WebSocket at {gate}/ws carrying {"id","op","p","tk"} requests and
 * their {"id","ec","em","d"} replies, and pushes (frames without id). POST {gate-http}/rpc takes the same
 * body over HTTP.
 */
object GateClient {

    fun interface PushListener {
        fun onPush(message: JSONObject)
    }

    /**
     * Sent as tk on every WebSocket and HTTP request; while unset, an empty string goes out.
     */
    @Volatile var token: String? = null

    private val client = OkHttpClient()
    /**
     * One counter shared by every link, so ids keep rising across reconnects and start at 1.
     */
    private val ids = AtomicInteger()
    /**
     * Copy-on-write, so onFrame can iterate while other threads add or remove listeners;
     * addIfAbsent stops a listener from being registered twice.
     */
    private val listeners = CopyOnWriteArrayList<PushListener>()
    @Volatile private var link: Link? = null

    /** One socket; once it closes or fails it is dead and the next call opens a new one. */
    private class Link(val url: String) {
        lateinit var ws: WebSocket
        /**
         * Released exactly once, by onOpen or by drop, so a waiter wakes on success and failure
         * alike and must check dead afterwards.
         */
        val opened = CountDownLatch(1)
        /**
         * Calls in flight, by request id: rpc adds and removes its own entry, onFrame completes
         * it, drop fails all that remain.
         */
        val pending = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
        @Volatile var dead = false
        @Volatile var why = ""
    }

    fun addPushListener(l: PushListener) {
        listeners.addIfAbsent(l)
    }

    fun removePushListener(l: PushListener) {
        listeners.remove(l)
    }

    /**
     * Synchronized so that concurrent callers share one new socket instead of each opening its
     * own.
     */
    @Synchronized
    private fun link(): Link {
        val url = ShieldConfig.gateUrl() + "/ws"
        link?.let {
            // A live link to an older address is cancelled and replaced; a dead link is simply
            // replaced.
            if (!it.dead && it.url == url) return it
            if (!it.dead) it.ws.cancel()
        }
        val l = Link(url)
        // Each listener captures its own Link l, so callbacks from an old socket only ever touch
        // that old link.
        l.ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                l.opened.countDown()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                onFrame(l, text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal close (1000) and fails the link at
                // once, without waiting for onClosed.
                webSocket.close(1000, null)
                drop(l, "closed $code $reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // drop ignores repeats, so onClosing followed by onClosed fails the link only
                // once.
                drop(l, "closed $code $reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                drop(l, "${t.javaClass.simpleName}: ${t.message}")
            }
        })
        link = l
        return l
    }

    private fun drop(l: Link, why: String) {
        if (l.dead) return
        l.why = why
        // dead is set before the latch is released, so a thread woken by the latch already sees
        // dead and the reason.
        l.dead = true
        l.opened.countDown()
        // Every pending rpc gets an IOException carrying the reason, which rpc rethrows unchanged.
        for (f in l.pending.values) f.completeExceptionally(IOException("gate $why"))
    }

    private fun onFrame(l: Link, text: String) {
        // Frames that are not JSON objects are dropped without a trace.
        val m = try {
            JSONObject(text)
        } catch (e: Exception) {
            return
        }
        if (m.has("id")) {
            // A reply whose rpc already timed out and removed its entry is discarded; a
            // non-numeric id reads as 0, which no request ever uses.
            l.pending.remove(m.optInt("id"))?.complete(m)
        } else {
            // Listeners run on the socket's reader thread, so a slow one delays every later frame,
            // replies included.
            for (listener in listeners) listener.onPush(m)
        }
    }

    /** Opens the socket if needed and waits for it up to [timeoutMs]. */
    fun ensureConnected(timeoutMs: Long): Boolean {
        val l = link()
        // False on timeout and also when the link failed before or after opening.
        return l.opened.await(timeoutMs, TimeUnit.MILLISECONDS) && !l.dead
    }

    /** Starts a new socket when there is none, it is dead or the address changed; true when it did. */
    fun reconnectIfUnhealthy(): Boolean {
        val l = link
        // Checked without the lock, so a healthy socket is left alone; after gateUrl changes, the
        // URL no longer matches and link() replaces the socket.
        if (l != null && !l.dead && l.url == ShieldConfig.gateUrl() + "/ws") return false
        link()
        return true
    }

    fun debugState(): String {
        val l = link ?: return "ws=none"
        val state = when {
            l.dead -> "dead(${l.why})"
            // A zero count with dead false can only come from onOpen, because drop sets dead
            // before it counts down.
            l.opened.count == 0L -> "open"
            else -> "connecting"
        }
        return "ws=$state url=${l.url} pending=${l.pending.size} listeners=${listeners.size}"
    }

    /** Answers the envelope {ec, em, d}; throws only when the socket or the timeout fails. */
    fun rpc(op: String, p: JSONObject, timeoutMs: Long = 15000L): JSONObject {
        // One deadline covers both the wait for opening and the wait for the reply: of 15000 ms,
        // 4000 ms spent connecting leaves 11000 ms for the answer.
        val deadline = System.currentTimeMillis() + timeoutMs
        val l = link()
        if (!l.opened.await(timeoutMs, TimeUnit.MILLISECONDS) || l.dead) {
            throw IOException("gate not connected: $op ${l.why.ifEmpty { "timeout ${timeoutMs}ms" }}")
        }
        val id = ids.incrementAndGet()
        val reply = CompletableFuture<JSONObject>()
        // Registered before sending, so a reply that arrives at once still finds its future.
        l.pending[id] = reply
        try {
            val frame = JSONObject().put("id", id).put("op", op).put("p", p).put("tk", token ?: "")
            // send returns false when the socket will not queue the frame, for example because it
            // is already closing.
            if (!l.ws.send(frame.toString())) throw IOException("gate send failed: $op")
            // Keeps the wait positive even when the deadline has already passed.
            val left = (deadline - System.currentTimeMillis()).coerceAtLeast(1L)
            return reply.get(left, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            throw IOException("gate timeout ${timeoutMs}ms: $op")
        } catch (e: ExecutionException) {
            // Passes drop's IOException through as it is; any other cause is wrapped in a new
            // IOException.
            throw e.cause as? IOException ?: IOException(e.cause)
        } finally {
            // Removed in every case, so timed-out and failed calls do not pile up in pending.
            l.pending.remove(id)
        }
    }

    /**
     * Throws IOException for socket trouble, and IllegalStateException with em when ec is not 0.
     */
    fun nodeConnectWss(p: JSONObject): JSONObject = data(rpc("node.connect", p))

    fun nodeConnectHttp(ct: String): JSONObject = data(fetchNodesHttp(ct, 15000L))

    /**
     * Blocks the calling thread; call.timeout bounds the whole call, from connecting to reading
     * the body, to timeoutMs.
     */
    fun fetchNodesHttp(ct: String, timeoutMs: Long): JSONObject {
        val body = nodesHttpBody(ct).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val call = client.newCall(Request.Builder().url(nodesHttpUrl()).post(body).build())
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        // A status outside 2xx throws before the body is read; a 2xx body that is not JSON throws
        // JSONException.
        call.execute().use { res ->
            if (!res.isSuccessful) throw IOException("http ${res.code}")
            return JSONObject(res.body!!.string())
        }
    }

    /** The HTTP twin of the gate address (ws -> http, wss -> https) plus /rpc. */
    fun nodesHttpUrl(): String = ShieldConfig.gateUrl().replaceFirst(Regex("^ws"), "http") + "/rpc"

    /**
     * Matches the WebSocket frame except for id, since HTTP pairs each reply with its request by
     * itself.
     */
    fun nodesHttpBody(ct: String): JSONObject =
        JSONObject().put("op", "node.connect").put("p", JSONObject().put("ct", ct)).put("tk", token ?: "")

    private fun data(env: JSONObject): JSONObject {
        // A missing ec reads as -1 and counts as an error; ec 0 without d gives an empty object.
        if (env.optInt("ec", -1) != 0) throw IllegalStateException(env.optString("em", "rpc error"))
        return env.optJSONObject("d") ?: JSONObject()
    }
}
