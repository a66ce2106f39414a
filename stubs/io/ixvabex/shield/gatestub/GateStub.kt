/*
 * Stand-in for the app's backend, "the gate" (the product's server, which can't be had). It speaks the
 * gate protocol on ONE port of the loopback address: WebSocket /ws (requests
 * {"id","op","p","tk"}, replies {"id","ec","em","d"}, pushes {"action","msg"}) and HTTP POST /rpc (same
 * body, same envelope); GET /ad/<name>.png serves generated images for the ad slots of the boot config.
 * Devices, accounts, sessions, devices per account, referrals, node reports and orders live in memory;
 * the boot config, packages, messages, countries and nodes come from gate-data.json beside this file.
 * Passwords are compared as given. Orders stay unpaid (st 0) until a test calls setOrderStatus; a paid
 * order of a bound friend gives the referrer 20 % of the plan's time.
 * Run: -Dgate.port=8787 (default; 0 = a free port).
 */
package io.ixvabex.shield.gatestub

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class GateStub {

    private class Account(val uid: Long, val acc: String) {
        var pwd = ""
        var expMs = 0L
        var vip = 0
        val devices = LinkedHashMap<String, String>()
        var referrer = 0L
        var recommendSum = 0
        var recommendHours = 0
    }

    private class Session(val account: Account, val did: String)

    private class Order(val account: Account, val item: JSONObject) {
        var st = 0
    }

    private class GateError(val ec: Int, em: String) : Exception(em)

    private val data = JSONObject(readData())
    private val accounts = HashMap<Long, Account>()
    private val deviceAccounts = HashMap<String, Account>()
    private val named = HashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val reports = HashMap<String, String>()
    private val orders = LinkedHashMap<String, Order>()
    private val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val random = SecureRandom()
    private var nextUid = 100001L
    private var nextOrder = 1
    private var server: Server? = null
    private var httpBase = ""

    /** Starts serving on [port] (0 = a free one) and answers the bound port. */
    @Synchronized
    fun start(port: Int): Int {
        val host = InetAddress.getLoopbackAddress().hostAddress
        val s = Server(host, port)
        s.start(0, true)
        server = s
        httpBase = "http://$host:${s.listeningPort}"
        return s.listeningPort
    }

    @Synchronized
    fun stop() {
        server?.stop()
        server = null
        sockets.clear()
    }

    /**
     * Moves an order to [st] (1 processing, 2 paid); reaching 2 credits the package's days and grade once, and
     * 20 % of those hours to the buyer's referrer.
     */
    @Synchronized
    fun setOrderStatus(ono: String, st: Int) {
        val o = orders[ono] ?: throw IllegalArgumentException("no order $ono")
        if (st == 2 && o.st != 2) {
            val a = o.account
            val hours = o.item.optInt("days") * 24
            extend(a, hours)
            a.vip = o.item.optInt("vip")
            accounts[a.referrer]?.let {
                val share = hours * REFER_PERCENT / 100
                it.recommendHours += share
                extend(it, share)
            }
        }
        o.st = st
    }

    private fun extend(a: Account, hours: Int) {
        a.expMs = maxOf(a.expMs, System.currentTimeMillis()) + hours * HOUR_MS
    }

    /** The number of the newest order, or null. */
    @Synchronized
    fun lastOrderNumber(): String? = orders.keys.lastOrNull()

    /** Sets the membership end (epoch ms) of the account of a device id or account name. */
    @Synchronized
    fun setExpiry(didOrAcc: String, expMs: Long) {
        find(didOrAcc).expMs = expMs
    }

    /** The session fields (without tk) of the account of a device id or account name, as user_update carries. */
    @Synchronized
    fun session(didOrAcc: String): JSONObject {
        val a = find(didOrAcc)
        val did = if (deviceAccounts.containsKey(didOrAcc)) didOrAcc else a.devices.keys.firstOrNull() ?: ""
        return session(a, did, null)
    }

    /** Pushes {"action","msg"} to the clients that last sent [token], or to every client when it is null. */
    fun push(action: String, msg: String?, token: String? = null) {
        val frame = JSONObject().put("action", action)
        if (msg != null) frame.put("msg", msg)
        for (s in sockets) {
            if (token != null && token != s.token) continue
            try {
                s.send(frame.toString())
            } catch (e: IOException) {
                sockets.remove(s)
            }
        }
    }

    private fun find(didOrAcc: String): Account =
        deviceAccounts[didOrAcc] ?: named[didOrAcc] ?: throw IllegalArgumentException("no device or account $didOrAcc")

    @Synchronized
    private fun handle(op: String, p: JSONObject?, tk: String): JSONObject {
        val env = JSONObject()
        try {
            val s = sessions[tk]
            if (s == null && op !in PUBLIC_OPS) throw GateError(4010, "auth required")
            env.put("ec", 0).put("em", "ok").put("d", answer(op, p ?: JSONObject(), s, tk))
        } catch (e: GateError) {
            env.put("ec", e.ec).put("em", e.message)
        }
        return env
    }

    /** [s] is non-null for every op outside PUBLIC_OPS. */
    private fun answer(op: String, p: JSONObject, s: Session?, tk: String): JSONObject {
        val boot = data.getJSONObject("boot")
        return when (op) {
            "sys.ping" -> JSONObject().put("ts", System.currentTimeMillis() / 1000)
            "cfg.boot" -> boot(s, tk)
            "cfg.official" -> cfg()
            "pkg.list" -> boot.getJSONObject("pkg")
            "user.messages" -> boot.getJSONObject("msg")
            "node.countries" -> boot.getJSONObject("cty")
            "auth.device" -> authDevice(need(p, "did"))
            "auth.register" -> register(need(p, "acc"), need(p, "pwd"), need(p, "did"))
            "auth.login" -> login(need(p, "acc"), need(p, "pwd"), need(p, "did"))
            "auth.logout" -> {
                sessions.remove(tk)
                reports.remove(tk)
                JSONObject()
            }
            "user.profile" -> profile(s!!, tk)
            "user.devices" -> JSONObject().put("items", devices(s!!.account))
            "user.remove_device" -> removeDevice(s!!, tk, need(p, "did"))
            "user.passwd" -> {
                namedOnly(s!!).pwd = need(p, "pwd")
                JSONObject()
            }
            "user.delete" -> {
                val a = namedOnly(s!!)
                named.remove(a.acc)
                accounts.remove(a.uid)
                signOut(a, null, null)
                JSONObject()
            }
            "user.bind_referrer" -> bindReferrer(s!!.account, need(p, "rid"))
            "user.recommend" -> JSONObject()
                .put("sum", s!!.account.recommendSum.toString())
                .put("hours", s.account.recommendHours.toString())
                .put("text", recommendText(s.account))
            "node.connect", "node.list" -> nodes(s!!, p.optString("ct", "auto"))
            "node.proxy" -> JSONObject().put("host", data.getString("relay"))
            "node.report" -> {
                val host = need(p, "host")
                reports[tk] = host
                JSONObject().put("ou", reported(host))
            }
            "order.create" -> createOrder(s!!.account, p)
            "order.query" -> {
                val o = orders[need(p, "ono")]
                if (o == null || o.account !== s!!.account) throw GateError(4041, "订单不存在")
                JSONObject().put("st", o.st)
            }
            else -> throw GateError(4040, "unknown op $op")
        }
    }

    private fun need(p: JSONObject, key: String): String =
        p.optString(key, "").trim().ifEmpty { throw GateError(4000, "missing $key") }

    private fun cfg(): JSONObject {
        val cfg = JSONObject(data.getJSONObject("boot").getJSONObject("cfg").toString())
        val ad = cfg.optJSONObject("ad") ?: return cfg
        for (key in listOf("b1", "b2", "sp")) {
            val url = ad.optString(key, "")
            if (url.startsWith("/")) ad.put(key, httpBase + url)
        }
        return cfg
    }

    private fun boot(s: Session?, tk: String): JSONObject {
        val boot = data.getJSONObject("boot")
        val d = JSONObject().put("cfg", cfg()).put("pkg", boot.getJSONObject("pkg"))
            .put("msg", boot.getJSONObject("msg")).put("cty", boot.getJSONObject("cty"))
        if (s != null) d.put("sess", session(s.account, s.did, tk))
        return d
    }

    private fun newAccount(acc: String): Account {
        val a = Account(nextUid++, acc)
        accounts[a.uid] = a
        return a
    }

    private fun issue(a: Account, did: String): String {
        val b = ByteArray(16)
        random.nextBytes(b)
        val tk = b.joinToString("") { "%02x".format(it) }
        sessions[tk] = Session(a, did)
        return tk
    }

    private fun session(a: Account, did: String, tk: String?): JSONObject {
        val left = maxOf(0L, a.expMs - System.currentTimeMillis()) / 1000L
        val d = JSONObject()
        if (tk != null) d.put("tk", tk)
        return d.put("uid", a.uid)
            .put("duid", deviceAccounts[did]?.uid ?: 0L)
            .put("did", did)
            .put("acc", a.acc)
            .put("vip", a.vip)
            .put("exp", if (a.expMs == 0L) "" else EXP_FORMAT.format(Instant.ofEpochMilli(a.expMs)))
            .put("exp_ts", a.expMs / 1000L)
            .put("excess_time", left.toInt())
            .put("new_user", 0)
            .put("logged", a.acc.isNotEmpty())
    }

    private fun authDevice(did: String): JSONObject {
        val known = deviceAccounts[did]
        val a = known ?: newAccount("").also {
            it.expMs = System.currentTimeMillis() + data.getInt("free_hours") * HOUR_MS
            deviceAccounts[did] = it
        }
        a.devices[did] = ""
        return session(a, did, issue(a, did)).put("new_user", if (known == null) 1 else 0)
    }

    private fun register(acc: String, pwd: String, did: String): JSONObject {
        if (named.containsKey(acc)) throw GateError(4090, "账号已存在")
        val a = newAccount(acc)
        a.pwd = pwd
        a.devices[did] = ""
        named[acc] = a
        return session(a, did, issue(a, did))
    }

    private fun login(acc: String, pwd: String, did: String): JSONObject {
        val a = named[acc]
        if (a == null || a.pwd != pwd) throw GateError(4011, "账号或密码错误")
        if (!a.devices.containsKey(did) && a.devices.size >= data.getInt("device_limit")) {
            throw GateError(4031, "登录设备已达上限，请先移除其他设备")
        }
        a.devices[did] = ""
        return session(a, did, issue(a, did))
    }

    private fun namedOnly(s: Session): Account {
        if (s.account.acc.isEmpty()) throw GateError(4030, "请先注册或登录账号")
        return s.account
    }

    private fun devices(a: Account): JSONArray {
        val items = JSONArray()
        for ((did, nm) in a.devices) {
            items.put(JSONObject().put("did", did).put("nm", nm).put("duid", deviceAccounts[did]?.uid ?: 0L))
        }
        return items
    }

    private fun profile(s: Session, tk: String): JSONObject = session(s.account, s.did, tk)
        .put("devices", devices(s.account))
        .put("device_limit", data.getInt("device_limit"))
        .put("recommend_sum", s.account.recommendSum.toString())
        .put("recommend_hours", s.account.recommendHours.toString())
        .put("recommend_text", recommendText(s.account))
        .put("phase", data.getString("phase"))

    private fun recommendText(a: Account): String = data.getString("recommend_text").replace("{uid}", a.uid.toString())

    /** Ends the account's sessions (on [did], or all when null) and pushes logout to them, except [keep]. */
    private fun signOut(a: Account, did: String?, keep: String?) {
        val gone = sessions.filterValues { it.account === a && (did == null || did == it.did) }.keys
        for (tk in gone) {
            sessions.remove(tk)
            reports.remove(tk)
            if (tk != keep) push("logout", null, tk)
        }
    }

    private fun removeDevice(s: Session, tk: String, did: String): JSONObject {
        if (s.account.devices.remove(did) == null) throw GateError(4041, "设备不存在")
        signOut(s.account, did, tk)
        return JSONObject().put("force_logout", if (did == s.did) 1 else 0)
    }

    private fun bindReferrer(a: Account, rid: String): JSONObject {
        val ref = rid.toLongOrNull()?.let { accounts[it] } ?: throw GateError(4041, "推荐人不存在")
        if (ref === a) throw GateError(4001, "不能绑定自己")
        if (a.referrer != 0L) throw GateError(4091, "已绑定过推荐人")
        a.referrer = ref.uid
        ref.recommendSum++
        return JSONObject().put("msg", "推荐绑定成功")
    }

    private fun reported(host: String): Int = reports.values.count { it == host }

    private fun nodes(s: Session, ct: String): JSONObject {
        val d = JSONObject().put("user", session(s.account, s.did, null))
        val items = JSONArray()
        if (s.account.expMs <= System.currentTimeMillis()) return d.put("items", items).put("expired", 1)
        val all = data.getJSONArray("nodes")
        for (i in 0 until all.length()) {
            val n = all.getJSONObject(i)
            if (ct.isNotEmpty() && ct != "auto" && ct != n.getString("ct")) continue
            items.put(JSONObject(n.toString()).put("ou", n.optInt("ou") + reported(n.getString("host"))))
        }
        return d.put("items", items).put("expired", 0)
    }

    private fun createOrder(a: Account, p: JSONObject): JSONObject {
        val pid = p.optInt("pid", -1)
        val pt = need(p, "pt")
        val pkgs = data.getJSONObject("boot").getJSONObject("pkg").getJSONArray("items")
        val item = (0 until pkgs.length()).map { pkgs.getJSONObject(it) }.firstOrNull { it.optInt("id") == pid }
            ?: throw GateError(4042, "套餐不存在")
        val ono = "GS%d%04d".format(System.currentTimeMillis() / 1000L, nextOrder++)
        orders[ono] = Order(a, item)
        return JSONObject().put("url", data.getString("pay_url") + ono).put("ch", p.optString("ch"))
            .put("ono", ono).put("pt", pt)
    }

    private inner class Server(host: String, port: Int) : NanoWSD(host, port) {

        override fun openWebSocket(handshake: IHTTPSession): WebSocket = Socket(handshake)

        override fun serve(session: IHTTPSession): Response =
            if (session.uri == "/ws") super.serve(session) else serveHttp(session)

        override fun serveHttp(session: IHTTPSession): Response {
            val uri = session.uri
            try {
                if (session.method == Method.POST && uri == "/rpc") {
                    val body = ByteArray(session.headers["content-length"]?.toInt() ?: 0)
                    DataInputStream(session.inputStream).readFully(body)
                    val req = JSONObject(String(body, Charsets.UTF_8))
                    val env = handle(req.optString("op"), req.optJSONObject("p"), req.optString("tk"))
                    return newFixedLengthResponse(Response.Status.OK, JSON_MIME, env.toString())
                }
                if (session.method == Method.GET && uri.startsWith("/ad/") && uri.endsWith(".png")) {
                    val img = png(uri)
                    return newFixedLengthResponse(Response.Status.OK, "image/png", ByteArrayInputStream(img), img.size.toLong())
                }
            } catch (e: Exception) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, JSON_MIME,
                    JSONObject().put("ec", 4000).put("em", "bad request").toString())
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found")
        }
    }

    private inner class Socket(handshake: NanoHTTPD.IHTTPSession) : NanoWSD.WebSocket(handshake) {
        @Volatile var token = ""

        override fun onOpen() {
            sockets.add(this)
        }

        override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, remote: Boolean) {
            sockets.remove(this)
        }

        override fun onMessage(frame: NanoWSD.WebSocketFrame) {
            val env = try {
                val req = JSONObject(frame.textPayload)
                val tk = req.optString("tk")
                if (tk.isNotEmpty()) token = tk
                handle(req.optString("op"), req.optJSONObject("p"), tk).put("id", req.opt("id"))
            } catch (e: Exception) {
                JSONObject().put("ec", 4000).put("em", "bad request")
            }
            try {
                send(env.toString())
            } catch (e: IOException) {
                sockets.remove(this)
            }
        }

        override fun onPong(pong: NanoWSD.WebSocketFrame?) {}

        override fun onException(exception: IOException?) {
            sockets.remove(this)
        }
    }

    companion object {
        private const val DATA_FILE = "gate-data.json"
        private const val JSON_MIME = "application/json; charset=utf-8"
        private const val HOUR_MS = 3600_000L
        /** The referrer's share of a bound friend's paid plan, as the app's referral screens state it. */
        private const val REFER_PERCENT = 20
        private val PUBLIC_OPS = setOf(
            "sys.ping", "cfg.boot", "cfg.official", "pkg.list", "user.messages", "node.countries",
            "auth.device", "auth.register", "auth.login",
        )
        private val EXP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

        /** From the class path when it is copied there, else from the source tree (the working directory is the project). */
        private fun readData(): String =
            GateStub::class.java.getResourceAsStream(DATA_FILE)?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: File("stubs/io/ixvabex/shield/gatestub/$DATA_FILE").readText(Charsets.UTF_8)

        private fun png(name: String): ByteArray {
            val img = BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color(name.hashCode() and 0xFFFFFF)
            g.fillRect(0, 0, 320, 120)
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val gate = GateStub()
            gate.start(Integer.getInteger("gate.port", 8787))
            println("gate stand-in: WebSocket ${gate.httpBase.replaceFirst("http", "ws")}/ws, HTTP POST ${gate.httpBase}/rpc")
            Thread.currentThread().join()
        }
    }
}
