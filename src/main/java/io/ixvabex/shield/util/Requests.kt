/*
 * Wraps the gateway RPC client with session, boot-configuration and node-list logic, and stores
 * the results in MMKV keys that the rest of the app reads. fetchBootSync loads one combined boot
 * payload once, falling back to four separate ops, and applyBoot turns its sections into stored
 * URLs, packages, messages and countries. The cached payload also carries the latest session under
 * "sess". Authentication runs through ensureAuthSync and applyAuth, which keep Utils.token,
 * GateClient.token and the stored session JSON in step, while loadSession merges concurrent
 * profile requests into one. raceNodeConnect races a WebSocket fetch against an HTTP fallback.
 * Most LifecycleOwner methods just launch package-level jobs in the owner's lifecycleScope.
 */
package io.ixvabex.shield.util

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.tencent.mmkv.MMKV
import io.ixvabex.shield.BuildConfig
import io.ixvabex.shield.ShieldConfig
import io.ixvabex.shield.dto.Message
import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.gate.NodeFetchDiag
import io.ixvabex.shield.handler.PostCallback
import io.ixvabex.shield.ui.SelectLineActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

object Requests {

    /**
     * Default MMKV instance used by every persist method here. It is internal so that other code
     * reads and writes the same keys.
     */
    internal val mmkv: MMKV = MMKV.defaultMMKV()
    /**
     * Boot payload from the first successful fetchBootSync. It is volatile so that the unlocked
     * fast-path read sees a value published inside bootLock. Only its "sess" entry is ever
     * replaced or removed afterwards.
     */
    @Volatile private var bootCache: JSONObject? = null
    /**
     * Set to true by applyAuth once a session is stored, and cleared when switching to the device
     * account.
     */
    @Volatile private var sessionHydrated: Boolean = false
    /**
     * Guards filling the boot cache, so one thread fetches while others wait. It also keeps "sess"
     * edits from interleaving with the fill.
     */
    private val bootLock = Any()

    /**
     * Unwraps the gateway envelope. An "ec" other than 0 becomes an IllegalStateException carrying
     * the "em" text; a missing ec counts as -1. Otherwise the "d" object is returned, or an empty
     * object when d is absent or not an object. Callers such as fetchBootSync and fetchUserProfile
     * branch on that exception message text.
     */
    internal fun rpc(op: String, p: JSONObject = JSONObject()): JSONObject {
        val res = GateClient.rpc(op, p)
        if (res.optInt("ec", -1) != 0) {
            throw IllegalStateException(res.optString("em", "rpc error"))
        }
        return res.optJSONObject("d") ?: JSONObject()
    }

    /**
     * True when Utils holds a non-empty token. ensureAuthSync and loadSession use it to decide
     * whether a device login is needed.
     */
    private fun hasStoredToken(): Boolean = Utils.token.isNotEmpty()

    /**
     * Copies the stored token into GateClient, mapping an empty stored token to null.
     */
    private fun bindStoredToken() {
        val store = Utils.token
        if (store.isNotEmpty()) {
            GateClient.token = store
        } else {
            GateClient.token = null
        }
    }

    /**
     * Reads the last session JSON written by applyAuth. It returns null when the key is missing or
     * empty, or when its text fails to parse, so callers can chain fallbacks with ?:.
     */
    private fun cachedSession(): JSONObject? {
        val cached = mmkv.decodeString("og_session_json", "")
        if (cached.isNullOrEmpty()) return null
        return try {
            JSONObject(cached)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the boot payload, fetching it at most once while fetches succeed. Double-checked
     * locking lets later calls return the cached object without locking, and a failed fetch is not
     * cached, so the next call retries. An error whose message contains "denied" or "4040"
     * switches to the legacy per-op fetch; any other error propagates. applyBoot runs before the
     * cache is published, so the MMKV keys are written by the time another caller sees bootCache.
     * The returned object is shared and later gains "sess" through rememberBootSess.
     */
    internal fun fetchBootSync(): JSONObject {
        bootCache?.let { return it }
        synchronized(bootLock) {
            // Second check inside the lock: a thread that waited while another filled the cache
            // returns that result instead of fetching again.
            bootCache?.let { return it }
            val p = JSONObject().put("ch", ShieldConfig.OFFICIAL_CHANNEL)
            val data = try {
                rpc("cfg.boot", p)
            } catch (e: Exception) {
                val msg = e.message ?: ""
                if (msg.contains("denied") || msg.contains("4040")) {
                    fetchBootLegacy()
                } else {
                    throw e
                }
            }
            applyBoot(data)
            bootCache = data
            return data
        }
    }

    /** Builds the boot payload from the individual legacy ops when cfg.boot is unavailable. */
    private fun fetchBootLegacy(): JSONObject {
        // Each op falls back to an empty section on its own, so none of the four calls lets an
        // exception out. List-shaped sections get an empty "items" array so that applyBoot's
        // lookups still find a list. An empty cfg makes persistOfficialCfg skip its writes.
        val p = JSONObject().put("ch", ShieldConfig.OFFICIAL_CHANNEL)
        val cfg = try { rpc("cfg.official", p) } catch (e: Exception) { JSONObject() }
        val pkg = try { rpc("pkg.list", p) } catch (e: Exception) { JSONObject().put("items", JSONArray()) }
        // user.messages and node.countries are called without the channel parameter, unlike the
        // first two ops.
        val msg = try { rpc("user.messages") } catch (e: Exception) { JSONObject().put("items", JSONArray()) }
        val cty = try { rpc("node.countries") } catch (e: Exception) { JSONObject().put("items", JSONArray()) }
        return JSONObject()
            .put("cfg", cfg)
            .put("pkg", pkg)
            .put("msg", msg)
            .put("cty", cty)
    }

    /** Persists the cfg/pkg/msg/cty sections of a boot payload to MMKV. */
    private fun applyBoot(data: JSONObject) {
        // Each section defaults to empty when absent. In that case messages, countries and
        // vip_list are overwritten with empty lists, while an empty cfg leaves the stored URL keys
        // untouched.
        persistOfficialCfg(data.optJSONObject("cfg") ?: JSONObject())
        persistVipFromPackages(data.optJSONObject("pkg")?.optJSONArray("items") ?: JSONArray())
        persistMessages(data.optJSONObject("msg")?.optJSONArray("items") ?: JSONArray())
        persistCountries(data.optJSONObject("cty")?.optJSONArray("items") ?: JSONArray())
    }

    /**
     * Attaches the session to the cached boot payload under the lock. It does nothing when boot
     * has never been fetched, rather than triggering a fetch itself.
     */
    private fun rememberBootSess(sess: JSONObject) {
        synchronized(bootLock) { bootCache?.put("sess", sess) }
    }

    /**
     * Fallback session taken from the boot payload, which may trigger the boot fetch. It returns
     * null on a fetch failure, a missing or empty "sess", or a sess with none of uid, vip, exp or
     * expired_time. Example: {"exp":""} is rejected because optString returns empty, while
     * {"vip":0} is accepted because only the key's presence is checked.
     */
    private fun sessionFromBoot(): JSONObject? {
        val sess = try {
            fetchBootSync().optJSONObject("sess")
        } catch (e: Exception) {
            null
        } ?: return null
        if (sess.length() == 0) return null
        if (sess.has("uid") || sess.has("vip")) return sess
        if (sess.optString("exp").isNotEmpty() || sess.optString("expired_time").isNotEmpty()) {
            return sess
        }
        return null
    }

    /**
     * Writes the official URLs, storing the "cs" value under both online_url and server_url.
     * Missing fields are stored as empty strings and replace older values. The early return on an
     * empty cfg keeps the previous URLs when the legacy fetch failed.
     */
    private fun persistOfficialCfg(cfg: JSONObject) {
        if (cfg.length() == 0) return
        val cs = cfg.optString("cs")
        mmkv.encode("online_url", cs)
        mmkv.encode("server_url", cs)
        mmkv.encode("website_url", cfg.optString("web"))
        mmkv.encode("play_web_url", cfg.optString("play"))
        mmkv.encode("tg_url", cfg.optString("tg"))
        mmkv.encode("help_url", cfg.optString("help"))
        persistOfficialExtras(cfg)
        AdManager.persistFromOfficial(cfg)
    }

    /**
     * Turns a plain array of names into {"data":[{"language":name},…]} under server_name. Entries
     * are trimmed and blank ones dropped. Example: ["US", " ", "JP "] stores
     * {"data":[{"language":"US"},{"language":"JP"}]}.
     */
    private fun persistCountries(items: JSONArray) {
        val countries = JSONArray()
        for (i in 0 until items.length()) {
            val lang = items.optString(i).trim()
            if (lang.isNotEmpty()) {
                countries.put(JSONObject().put("language", lang))
            }
        }
        mmkv.encode("server_name", JSONObject().put("data", countries).toString())
    }

    /**
     * Converts gateway message items (short keys id, tt, ct, btn, url, tm) to the legacy shape,
     * with several fields written under two names, and stores them raw under Messages. It then
     * rebuilds messageList with read flags and stores the unread count. getJSONObject throws on a
     * non-object item, so one bad entry aborts the update before anything is written.
     */
    internal fun persistMessages(items: JSONArray): JSONArray {
        val messages = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val id = item.optString("id")
            val title = item.optString("tt")
            val content = item.optString("ct")
            // An absent or empty button label falls back to a fixed default text.
            val btn = item.optString("btn", "").ifEmpty { "知道了" }
            val linkUrl = item.optString("url", "")
            messages.put(
                JSONObject()
                    .put("id", id)
                    .put("message_id", id)
                    .put("message_type", "notice")
                    .put("title", title)
                    .put("message_title", title)
                    .put("content", content)
                    .put("message_content", content)
                    .put("time", item.optString("tm"))
                    .put("jump_link", linkUrl)
                    .put("top_button_text", btn)
            )
        }
        mmkv.encode("Messages", messages.toString())
        // Read state lives only in the readMessageIds set, so every refresh recomputes isRead.
        // Example: three messages where only id "2" is in the set give unread = 2.
        val readIds = mmkv.decodeStringSet("readMessageIds")?.toMutableSet() ?: mutableSetOf()
        val parsed = mutableListOf<Message>()
        var unread = 0
        for (i in 0 until messages.length()) {
            val msg = Message.fromJson(messages.getJSONObject(i))
            msg.isRead = readIds.contains(msg.id)
            if (!msg.isRead) unread++
            parsed.add(msg)
        }
        mmkv.encode("messageList", Utils.toJsonArray(parsed).toString())
        mmkv.encode("unreadMessageCount", unread)
        return messages
    }

    /**
     * Maps package items to the legacy vip_list entries. itemIndex prefers "id", then "pid", then
     * "lv", ending at 0. Example: pr=30.0 and gf=7 give servicePrice "¥30.0" and a serviceFlag
     * built from the 7 gift days; gf of 0 leaves the flag empty. An item with vip equal to 1 is
     * marked isSuperVip.
     */
    private fun persistVipFromPackages(items: JSONArray) {
        val list = JSONArray()
        for (i in 0 until items.length()) {
            val pkg = items.getJSONObject(i)
            val price = pkg.optDouble("pr")
            val giftDays = pkg.optInt("gf", 0)
            val flag = if (giftDays > 0) "下单即送${giftDays}天" else ""
            list.put(
                JSONObject()
                    .put("itemIndex", pkg.optInt("id", pkg.optInt("pid", pkg.optInt("lv"))))
                    .put("serviceFlag", flag)
                    .put("discount", pkg.optString("dc", "").trim())
                    .put("serviceType", pkg.optString("tt"))
                    .put("servicePrice", "¥$price")
                    .put("usdtCurPrice", "")
                    .put("average", pkg.optString("av", "").trim())
                    .put("isSuperVip", pkg.optInt("vip") == 1)
            )
        }
        mmkv.encode("vip_list", list.toString())
    }

    /**
     * @param forceDevice true=强制以设备游客身份重新 auth.device；
     *   false=仅无 token 时调用 auth.device，有 token 则只绑定不登录。
     */
    fun ensureAuthSync(forceDevice: Boolean = false) {
        // Clears the token before auth.device and ignores any stored one. Failures are only
        // logged, so callers must check hasStoredToken themselves.
        if (forceDevice) {
            GateClient.token = null
            try {
                val p = JSONObject()
                    .put("did", Utils.deviceID)
                    .put("ch", ShieldConfig.OFFICIAL_CHANNEL)
                    .put("ip", Utils.ip)
                // With logged=false, applyAuth stores the returned token and session and marks the
                // user as not logged in, unless the response itself carries logged=true.
                applyAuth(rpc("auth.device", p), false)
            } catch (e: Exception) {
                OgLog.w("ensureAuth forceDevice fail: ${e.message}")
            }
            return
        }
        // Without force, an existing token is only bound to GateClient and no request is made.
        bindStoredToken()
        if (hasStoredToken()) {
            return
        }
        try {
            val p = JSONObject()
                .put("did", Utils.deviceID)
                .put("ch", ShieldConfig.OFFICIAL_CHANNEL)
                .put("ip", Utils.ip)
            applyAuth(rpc("auth.device", p), false)
        } catch (e: Exception) {
            OgLog.w("auth.device fail: ${e.message}")
        }
    }

    /** 切换到设备游客账号（强制 auth.device）。 */
    fun switchToDeviceAccountSync() {
        // Order matters here. Stored user info and the client token are cleared, and the boot copy
        // of the session is removed under the lock, before the forced auth.device call. This keeps
        // sessionFromBoot from returning the previous account's session while the call runs.
        Utils.clearUserInfo()
        GateClient.token = null
        synchronized(bootLock) {
            bootCache?.remove("sess")
            sessionHydrated = false
        }
        ensureAuthSync(true)
    }

    /** 后台切换设备账号，不阻塞 UI。 */
    fun switchToDeviceAccountAsync(
        context: Context,
        onDone: Runnable? = null,
    ) {
        // Runs on a new IO scope not tied to any lifecycle, so the switch keeps going after the
        // caller goes away. onDone is passed through to switchToDeviceAccountAsyncJob.
        CoroutineScope(Dispatchers.IO).launch {
            switchToDeviceAccountAsyncJob(onDone)
        }
    }

    /**
     * Builds the same ec/em/d envelope that rpc unwraps, with ec 0, as a string for callers that
     * expect raw response text. A null data leaves "d" out, because JSONObject.put removes the key
     * for null.
     */
    internal fun wrapLegacyOk(data: Any?): String = JSONObject()
        .put("ec", 0)
        .put("em", "ok")
        .put("d", data)
        .toString()

    /**
     * Like most wrappers below, this launches a package-level job on the owner's lifecycleScope,
     * so the work is cancelled when the owner is destroyed.
     */
    fun initServiceName(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { initServiceNameJob() }
    }

    fun prepareService(
        lifecycleOwner: LifecycleOwner,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.prepareService(postCallback) }
    }

    /**
     * Orders nodes by ou, then ms, then nid, with missing values counting as 0. It renames the
     * short keys to the legacy node fields and nests the list twice under "data". Example:
     * {ou:1,ms:40} sorts after {ou:0,ms:90} because ou decides first. A non-object item makes
     * getJSONObject throw.
     */
    internal fun wrapNodeItems(items: JSONArray): JSONObject {
        val sorted = (0 until items.length())
            .map { items.getJSONObject(it) }
            .sortedWith(
                compareBy<JSONObject> { it.optInt("ou") }
                    .thenBy { it.optInt("ms") }
                    .thenBy { it.optInt("nid") }
            )
        val arr = JSONArray()
        for (item in sorted) {
            arr.put(
                JSONObject()
                    .put("content", item.optString("link"))
                    .put("host", item.optString("host"))
                    .put("language", item.optString("ct"))
                    .put("porxy", item.optString("px"))
                    .put("nid", item.optInt("nid"))
                    .put("name", item.optString("nm"))
                    .put("ou", item.optInt("ou"))
                    .put("ms", item.optInt("ms")),
            )
        }
        return JSONObject().put("data", JSONObject().put("data", arr))
    }

    /**
     * Fetches the node list for a country or "auto" by racing WSS against HTTP. WSS starts first,
     * and the select starts HTTP when 1.5 s pass or WSS ends without a result. The first success
     * wins, and the race fails only after both branches fail. On the HTTP path the caller waits at
     * most 10 s more. The finally block cancels every branch, including the diagnostic request.
     */
    internal suspend fun raceNodeConnect(selectServer: String?): JSONObject {
        val p = JSONObject()
        // A null or empty selection, or AUTO_LINE, all mean automatic selection.
        if (!selectServer.isNullOrEmpty() && selectServer != SelectLineActivity.AUTO_LINE) {
            p.put("ct", selectServer)
        } else {
            p.put("ct", "auto")
        }
        val ct = p.optString("ct", "auto")
        // Single result slot. complete ignores later calls, so the first success, or the second
        // failure, decides the outcome.
        val deferred = CompletableDeferred<JSONObject>()
        var lastErr: Exception? = null
        // The race fails only when both branches have failed.
        val failures = AtomicInteger()
        val t0 = System.currentTimeMillis()
        NodeFetchDiag.dump("race.start ct=$ct")

        // SupervisorJob keeps a failing branch from cancelling its siblings. The scope is separate
        // from the caller's, so the finally block can cancel every branch at once.
        val raceJob = SupervisorJob()
        val raceScope = CoroutineScope(Dispatchers.IO + raceJob)

        try {
            val wssJob = raceScope.launch {
                try {
                    val data = GateClient.nodeConnectWss(p)
                    lastErr = null
                    // A count of -1 marks a result without an items array in the log.
                    val n = data.optJSONArray("items")?.length() ?: -1
                    NodeFetchDiag.log("wss OK items=$n +${System.currentTimeMillis() - t0}ms")
                    deferred.complete(data)
                } catch (e: Exception) {
                    lastErr = e
                    NodeFetchDiag.log("wss FAIL ${e.message} +${System.currentTimeMillis() - t0}ms")
                    // 不立即抛：交由 select 决定是否改走 HTTP
                    if (failures.incrementAndGet() == 2) deferred.completeExceptionally(e)
                }
            }

            // WSS 1.5s 内未就绪（或已结束但无结果）则并发走 HTTP。
            val needHttp = select<Boolean> {
                // WSS delivered a value first, so HTTP is never started.
                deferred.onAwait { false }
                // WSS ended without completing the deferred, which means it failed. HTTP starts at
                // once instead of waiting out the 1.5 s.
                wssJob.onJoin { !deferred.isCompleted }
                // WSS is still running after 1.5 s. HTTP starts alongside it, and a late WSS
                // result can still win.
                onTimeout(1500L) { true }
            }

            if (needHttp) {
                NodeFetchDiag.log("node.connect 1.5s 未就绪，HTTP 兜底：OkHttp + HttpURLConnection 对照")
                NodeFetchDiag.dump("race.httpStart")
                // The URL and body are built once and also used by the diagnostic
                // HttpURLConnection request below.
                val httpUrl = GateClient.nodesHttpUrl()
                val httpBody = GateClient.nodesHttpBody(ct)
                raceScope.launch {
                    try {
                        val data = GateClient.nodeConnectHttp(ct)
                        val n = data.optJSONArray("items")?.length() ?: -1
                        NodeFetchDiag.log("http OK items=$n +${System.currentTimeMillis() - t0}ms")
                        deferred.complete(data)
                    } catch (e: Exception) {
                        lastErr = e
                        NodeFetchDiag.log("http FAIL ${e.message} +${System.currentTimeMillis() - t0}ms")
                        // A value from either branch wins; this error ends the race only when
                        // the WSS branch has failed too. Later complete calls are ignored.
                        if (failures.incrementAndGet() == 2) deferred.completeExceptionally(e)
                    }
                }
                // HttpURLConnection 并行对照
                raceScope.launch {
                    // Comparison-only request with a timeout argument of 12000. Its body is only
                    // logged and never completes the deferred.
                    val body = NodeFetchDiag.httpUrlPost(httpUrl, httpBody, 12000)
                    NodeFetchDiag.log(
                        "http_urlc ${System.currentTimeMillis() - t0}ms ${body.take(200)}",
                    )
                }
                return try {
                    // A deferred completed exceptionally makes await throw that error into the
                    // catch below, just as the 10 s timeout does.
                    val winner = withTimeout(10000L) { deferred.await() }
                    val n = winner.optJSONArray("items")?.length() ?: -1
                    NodeFetchDiag.log("race winner items=$n +${System.currentTimeMillis() - t0}ms")
                    winner
                } catch (e: Exception) {
                    NodeFetchDiag.dump("race.allTimeout")
                    val elapsed = System.currentTimeMillis() - t0
                    val err = lastErr
                    NodeFetchDiag.log("race ALL FAIL +${elapsed}ms last=${err?.message} wrap=${e.message}")
                    // Prefers the last recorded branch error over the timeout exception. The
                    // timeout is thrown only when no branch error was recorded.
                    throw (lastErr ?: e)
                }
            }

            NodeFetchDiag.log("race done via WSS, skip HTTP +${System.currentTimeMillis() - t0}ms")
            // Reached only when WSS won the select. The deferred is therefore already completed
            // with a value, and getCompleted does not throw.
            return deferred.getCompleted()
        } finally {
            // Cancels the WSS, HTTP and diagnostic branches, whichever path returned or threw.
            raceJob.cancel()
        }
    }

    /**
     * Single-RPC node fetch using the same ct rule as raceNodeConnect. Errors from rpc propagate
     * to the caller.
     */
    internal fun fetchNodeList(selectServer: String?): JSONObject {
        val p = JSONObject()
        if (!selectServer.isNullOrEmpty() && selectServer != SelectLineActivity.AUTO_LINE) {
            p.put("ct", selectServer)
        } else {
            p.put("ct", "auto")
        }
        return rpc("node.list", p)
    }

    fun checkCountryNodes(
        lifecycleOwner: LifecycleOwner,
        country: String,
        onResult: (Boolean, String) -> Unit,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.checkCountryNodes(country, onResult) }
    }

    fun uploadNodeData(lifecycleOwner: LifecycleOwner, host: String) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { uploadNodeDataJob(host) }
    }

    fun prepareTransfer(
        lifecycleOwner: LifecycleOwner,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.prepareTransfer(postCallback) }
    }

    fun updateData(
        lifecycleOwner: LifecycleOwner,
        url: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { updateDataJob(postCallback) }
    }

    fun getA(
        lifecycleOwner: LifecycleOwner,
        postCallback: PostCallback,
    ) {
        // Launches on lifecycleScope's own dispatcher (Main.immediate) instead of naming
        // Dispatchers.Main. The same holds for the other wrappers that pass no dispatcher.
        lifecycleOwner.lifecycleScope.launch { io.ixvabex.shield.util.getA(postCallback) }
    }

    fun getA2(
        lifecycleOwner: LifecycleOwner,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch { io.ixvabex.shield.util.getA2(postCallback) }
    }

    fun initIP(lifecycleOwner: LifecycleOwner) {
        // Delegates with the callback built by initIpCallback.
        initIP(lifecycleOwner, initIpCallback())
    }

    fun initIP(lifecycleOwner: LifecycleOwner, postCallback: PostCallback) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { initIPJob(postCallback) }
    }

    fun initVisitor(lifecycleOwner: LifecycleOwner, context: Context, postCallback: PostCallback) {
        // Uses the device id from DeviceUtil.getByJava, or the Android ID when that is empty. It
        // is stored as user_id synchronously before the job launches, and an empty id leaves the
        // previous user_id in place.
        val did = DeviceUtil.getByJava().ifEmpty { DeviceUtil.getAndroidID(context) }
        if (did.isNotEmpty()) mmkv.encode("user_id", did)
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { initVisitorJob(postCallback) }
    }

    fun initVisitorInService(context: Context) {
        // Forces a device login in the background and drops the current account's stored user
        // info.
        switchToDeviceAccountAsync(context)
    }

    fun initInstalled(lifecycleOwner: LifecycleOwner, context: Context) {}

    /** Fills the legacy alias keys (expired_time, package_type, device_id, show_id …) of an auth JSON. */
    internal fun enrichAuthLegacy(d: JSONObject): JSONObject {
        // Normalises short and legacy names in place so that both hold the same value, and returns
        // the same object. excess_time is kept when present and non-null, and is otherwise derived
        // from exp. did and uid aliases are written only when non-empty or positive. Example:
        // {"package_type":2,"show_id":15} gains vip=2 and uid=15 alongside the originals.
        val exp = Utils.jsonExpire(d, "exp", "expired_time")
        // vip wins over package_type when both are present.
        val vip = d.optInt("vip", d.optInt("package_type", 0))
        val excess = if (d.has("excess_time") && !d.isNull("excess_time")) {
            d.optInt("excess_time", 0)
        } else {
            Utils.remainingSeconds(exp)
        }
        d.put("exp", exp)
        d.put("expired_time", exp)
        d.put("vip", vip)
        d.put("package_type", vip)
        d.put("excess_time", excess)
        if (!d.has("new_user") || d.isNull("new_user")) {
            d.put("new_user", 0)
        }
        val did = d.optString("did", d.optString("device_id", ""))
        if (did.isNotEmpty()) {
            d.put("did", did)
            d.put("device_id", did)
        }
        val uid = d.optLong("uid", d.optLong("show_id", 0L))
        if (uid > 0) {
            d.put("uid", uid)
            d.put("show_id", uid)
        }
        return d
    }

    /**
     * Writes an auth/session JSON to the token and MMKV.
     * @param logged explicit login state.
     */
    internal fun applyAuth(d: JSONObject, logged: Boolean) {
        // Aliases are filled first, so every read below can rely on both key names. An absent
        // token keeps the current one. The whole JSON, token included, is saved as og_session_json
        // and into the boot cache before the individual MMKV keys are derived.
        enrichAuthLegacy(d)
        val tk = d.optString("tk", d.optString("token", ""))
        if (tk.isNotEmpty()) {
            Utils.token = tk
            GateClient.token = tk
        }
        mmkv.encode("og_session_json", d.toString())
        rememberBootSess(d)
        sessionHydrated = true

        // An empty or "acc_"-prefixed did is replaced by the local device id before it is stored
        // as user_id.
        var did = d.optString("did", d.optString("device_id", "")).trim()
        if (did.isEmpty() || did.startsWith("acc_")) {
            did = Utils.deviceID
        }
        if (did.isNotEmpty()) {
            mmkv.encode("user_id", did)
        }

        val showUid = d.optLong("uid", d.optLong("show_id", 0L))
        if (showUid > 0L) {
            mmkv.encode("show_uid", showUid)
        }

        // 设备游客：did=device + uid 非 0，不视为已登录
        val isLoggedIn = logged || d.optBoolean("logged", false)
        // device_account_uid prefers duid or device_uid. Otherwise a session that is not logged in
        // has its uid taken as the device account uid. A logged-in session without duid leaves the
        // stored value alone.
        val duid = d.optLong("duid", d.optLong("device_uid", 0L))
        when {
            duid > 0L -> mmkv.encode("device_account_uid", duid)
            !isLoggedIn && showUid > 0L -> mmkv.encode("device_account_uid", showUid)
        }

        val exp = Utils.jsonExpire(d, "exp", "expired_time")
        val expTs = d.optLong("exp_ts", 0L)
        val vip = d.optInt("vip", d.optInt("package_type", 0))
        Utils.persistExpire(exp, expTs)
        // excess_time is normally present because enrichAuthLegacy set it. expire_state is true
        // when excess_time is positive or Utils reports an active membership.
        val excess = d.optInt("excess_time", Utils.remainingSeconds(exp))
        mmkv.encode("vip_grade", vip)
        mmkv.encode("expire_state", excess > 0 || Utils.isMembershipActive())
        Utils.loginStatus = isLoggedIn
        // The welcome flag is only ever set here, never cleared.
        if (d.optInt("new_user", 0) == 1) {
            mmkv.encode("pending_new_user_welcome", true)
        }

        if (isLoggedIn) {
            val acc = d.optString("acc", d.optString("name", "")).trim()
            // Skips the literal text "null", which optString returns for a JSON null value.
            if (acc.isNotEmpty() && !acc.equals("null", ignoreCase = true)) {
                mmkv.encode("username", acc)
            }
        }

        // Recommendation fields are written only when their key exists, so a partial session keeps
        // the earlier values.
        if (d.has("recommend_sum")) {
            mmkv.encode("recommend_sum", d.optString("recommend_sum", "0"))
        }
        if (d.has("recommend_hours")) {
            mmkv.encode("recommend_hours", d.optString("recommend_hours", "0"))
        }
        val rt = d.optString("recommend_text", "")
        if (rt.isNotEmpty()) {
            mmkv.encode("recommend_text", rt)
        }
    }

    /** 官方配置附加项：二维码页与更新地址。 */
    private fun persistOfficialExtras(cfg: JSONObject) {
        // The QR page falls back to the website URL. The update URL is written only when upd.url
        // is non-empty, so an older value survives otherwise.
        val qr = cfg.optString("qr", "").ifEmpty { cfg.optString("web") }
        if (qr.isNotEmpty()) mmkv.encode("qr_page_url", qr)
        val upd = cfg.optJSONObject("upd")
        if (upd != null) {
            val url = upd.optString("url", "")
            if (url.isNotEmpty()) mmkv.encode("update_url", url)
        }
    }

    /** 推送 sess → 合并缓存（不含 token）并写入本地，避免部分推送覆盖掉其余字段。 */
    fun applyPushedSession(data: JSONObject) {
        // Pushed fields overwrite the cached session key by key, and the push's own tk and token
        // keys are skipped. The login state passed on is the current loginStatus ORed with the
        // merged logged flag, so a push alone cannot turn it off.
        val merged = cachedSession() ?: JSONObject()
        val iter = data.keys()
        while (iter.hasNext()) {
            val k = iter.next()
            if (k == "tk" || k == "token") continue
            merged.put(k, data.get(k))
        }
        applyAuth(merged, Utils.loginStatus || merged.optBoolean("logged", false))
    }

    fun refreshProfile(lifecycleOwner: LifecycleOwner, postCallback: PostCallback? = null, force: Boolean = false) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { refreshProfileTask(postCallback, force) }
    }

    /**
     * Holds the in-flight profile request, or null when none is running. compareAndSet makes
     * exactly one caller the fetcher.
     */
    private val profileFlight = AtomicReference<ProfileFlight?>(null)

    /** 并发的 user.profile 请求合并为一次，后到者等待同一结果。 */
    internal fun loadSession(force: Boolean): JSONObject {
        // Without a token after ensureAuthSync, this returns the cached session, then the boot
        // session, and throws only when both are missing.
        bindStoredToken()
        ensureAuthSync()
        if (!hasStoredToken()) {
            val cached = cachedSession()
            if (cached != null) return cached
            return sessionFromBoot() ?: throw IllegalStateException("auth.device fail")
        }
        while (true) {
            val existing = profileFlight.get()
            if (existing != null) {
                OgLog.d("user.profile in-flight join")
                // Joiners block on the latch and then rethrow the fetcher's error. On success each
                // joiner gets a copy made through a string round trip, while the fetcher keeps the
                // original.
                existing.latch.await()
                existing.error?.let { throw it }
                val data = existing.data ?: throw IllegalStateException("profile empty")
                return JSONObject(data.toString())
            }
            val flight = ProfileFlight()
            // Another caller installed its flight first, so the loop repeats and joins that one.
            if (!profileFlight.compareAndSet(null, flight)) continue
            return try {
                val data = try {
                    fetchUserProfile()
                } catch (e: Exception) {
                    // The latch is released on the failure path as well; without that, joiners
                    // would wait forever.
                    flight.error = e
                    flight.latch.countDown()
                    throw e
                }
                flight.data = data
                flight.latch.countDown()
                data
            } finally {
                // Clears the slot only if it still holds this flight, so a newer flight is never
                // removed.
                profileFlight.compareAndSet(flight, null)
            }
        }
    }

    /**
     * On an auth error (4010, auth required, or a third marker text), the stored user is dropped,
     * a forced device login runs, and the session it stored is returned. Other errors fall back to
     * the cached session, then the boot session. The original error is thrown when neither
     * fallback exists.
     */
    private fun fetchUserProfile(): JSONObject = try {
        rpc("user.profile")
    } catch (e: Exception) {
        val m = e.message ?: ""
        when {
            m.contains("4010") || m.contains("auth required") || m.contains("未绑定") -> {
                Utils.clearUserInfo()
                ensureAuthSync(forceDevice = true)
                cachedSession() ?: throw e
            }
            else -> cachedSession() ?: sessionFromBoot() ?: throw e
        }
    }

    /**
     * One-shot result slot. data or error is set before latch.countDown, and the volatile fields
     * together with the latch make them visible to waiting threads.
     */
    private class ProfileFlight {
        val latch = CountDownLatch(1)
        @Volatile var data: JSONObject? = null
        @Volatile var error: Exception? = null
    }

    fun login(
        lifecycleOwner: LifecycleOwner,
        account: String,
        password: String,
        deviceID: String,
        channelSource: String,
        version: String,
        ip: String,
        isMobile: Boolean,
        postCallback: PostCallback,
    ) {
        // Arguments go in loginCoroutine's own order, which differs from this signature's.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            loginCoroutine(account, password, postCallback, deviceID, channelSource, ip, version)
        }
    }

    fun login(
        lifecycleOwner: LifecycleOwner,
        account: String,
        password: String,
        deviceID: String,
        postCallback: PostCallback,
    ) {
        // Fills in the channel, app version and current IP from config and Utils, with isMobile
        // set to true.
        login(
            lifecycleOwner,
            account,
            password,
            deviceID,
            ShieldConfig.OFFICIAL_CHANNEL,
            BuildConfig.VERSION_NAME,
            Utils.ip,
            true,
            postCallback,
        )
    }

    fun register(
        lifecycleOwner: LifecycleOwner,
        account: String,
        password: String,
        deviceID: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            registerJob(account, password, postCallback, deviceID)
        }
    }

    fun payOrder(
        lifecycleOwner: LifecycleOwner,
        packageId: Int,
        payType: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // payType comes before packageId in payOrderCoroutine's parameter order.
            payOrderCoroutine(payType, postCallback, packageId)
        }
    }

    fun getOrderResult(
        lifecycleOwner: LifecycleOwner,
        payOrder: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.getOrderResult(postCallback, payOrder) }
    }

    fun uploadLog(
        lifecycleOwner: LifecycleOwner,
        logContent: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch { uploadLogJob(postCallback) }
    }

    fun uploadSystemData(lifecycleOwner: LifecycleOwner, context: Context) {}

    fun logOut(
        lifecycleOwner: LifecycleOwner,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { logOutJob(postCallback) }
    }

    fun removeDevice(
        lifecycleOwner: LifecycleOwner,
        device: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { removeDeviceJob(postCallback, device) }
    }

    fun getUrl(lifecycleOwner: LifecycleOwner, onDone: ((Boolean) -> Unit)? = null) {
        // Passes the owner on together with the optional success callback.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.getUrl(lifecycleOwner, onDone) }
    }

    fun getNodeUrl(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.getNodeUrl() }
    }

    fun uploadCloud(context: Context, error: String, lifecycleOwner: LifecycleOwner) {}

    fun uploadTXT(context: Context, error: String, lifecycleOwner: LifecycleOwner) {}

    fun getMessage(lifecycleOwner: LifecycleOwner, postCallback: PostCallback) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.getMessage(postCallback) }
    }

    fun getVipPackages(lifecycleOwner: LifecycleOwner, postCallback: PostCallback) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { getVipPackagesJob(postCallback) }
    }

    fun getVipList(lifecycleOwner: LifecycleOwner, onDone: Runnable? = null) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.getVipList(onDone) }
    }

    fun getVipList(lifecycleOwner: LifecycleOwner) {
        getVipList(lifecycleOwner, null)
    }

    fun modifyPwd(
        lifecycleOwner: LifecycleOwner,
        password: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { modifyPwdCoroutine(postCallback, password) }
    }

    fun deleteAccount(
        lifecycleOwner: LifecycleOwner,
        password: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.deleteAccount(postCallback) }
    }

    fun getDevices(lifecycleOwner: LifecycleOwner, postCallback: PostCallback) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { io.ixvabex.shield.util.getDevices(postCallback) }
    }

    fun getAdUrl(lifecycleOwner: LifecycleOwner) {
        // The ad config refresh reuses getUrl and only logs when getUrl reports success.
        getUrl(lifecycleOwner) { ok -> if (ok) OgLog.d("ad config refreshed") }
    }

    fun freeTrial(lifecycleOwner: LifecycleOwner, postCallback: PostCallback) {
        lifecycleOwner.lifecycleScope.launch { io.ixvabex.shield.util.freeTrial(postCallback) }
    }

    fun getFreeTrialData(lifecycleOwner: LifecycleOwner) {}

    fun refreshProfile(lifecycleOwner: LifecycleOwner) {
        // Convenience overload: no callback and no forced refresh.
        refreshProfile(lifecycleOwner, null, false)
    }

    fun refreshProfile(lifecycleOwner: LifecycleOwner, callback: PostCallback?) {
        refreshProfile(lifecycleOwner, callback, false)
    }

    fun referrerID(
        lifecycleOwner: LifecycleOwner,
        id: String,
        postCallback: PostCallback,
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { referrerIdTask(postCallback, id) }
    }

    fun getActiveEvent(lifecycleOwner: LifecycleOwner, postCallback: PostCallback) {
        lifecycleOwner.lifecycleScope.launch { io.ixvabex.shield.util.getActiveEvent(postCallback) }
    }

    fun getActiveNewEvent(lifecycleOwner: LifecycleOwner, postCallback: PostCallback) {
        lifecycleOwner.lifecycleScope.launch { io.ixvabex.shield.util.getActiveNewEvent(postCallback) }
    }
}
