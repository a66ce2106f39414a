/*
 * Each test works on state that Requests shares with Utils, GateClient and the mmkv store, then
 * reads the results back from there. The gate stands in for the server: tests move an account's
 * expiry with setExpiry, read the session it would send with session, and hold its lock to stall
 * its replies. The tests expect Requests to store its results in Utils and mmkv, not only to
 * return them, so they check both.
 */
package io.ixvabex.shield

import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.util.Requests
import io.ixvabex.shield.util.Utils
import io.ixvabex.shield.util.fetchServiceList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Requests' session rules: what applyAuth stores, the legacy aliases, one profile request at a time, re-auth. */
class RequestsSessionTest : AppTest() {

    @Test
    fun applyAuthStoresTheSessionWithItsAliases() {
        // user_id is expected to come from Utils.deviceID ("dev-1"), not from the payload's did
        // ("acc_5"), so the id must be set before applyAuth runs.
        Utils.deviceID = "dev-1"
        // An empty acc with new_user 1 and an exp_ts an hour ahead is a new device account that is
        // still a member. The asserts below expect both expire_state and pending_new_user_welcome
        // to be true for it.
        val device = JSONObject().put("tk", "t1").put("uid", 5).put("did", "acc_5").put("new_user", 1)
            .put("exp_ts", System.currentTimeMillis() / 1000 + 3600).put("acc", "").put("recommend_sum", "2")
        Requests.applyAuth(device, false)
        assertEquals("t1" to "t1", Utils.token to GateClient.token)
        assertEquals("dev-1", mmkv.decodeString("user_id"))
        // uid 5 lands in device_account_uid because acc is empty; the second call below shows that
        // a named account's uid goes to show_uid instead.
        assertEquals(5L, mmkv.decodeLong("device_account_uid", 0L))
        assertTrue(mmkv.decodeBool("expire_state") && mmkv.decodeBool("pending_new_user_welcome"))
        // A field absent from the payload leaves its key unwritten, so recommend_hours reads back
        // null rather than an empty string.
        assertEquals("2" to null, mmkv.decodeString("recommend_sum") to mmkv.decodeString("recommend_hours"))
        // applyAuth also writes the aliases into the object it was given: device_id from did,
        // show_id from uid as a long, and package_type 0 because no vip was sent.
        assertEquals(listOf("acc_5", 5L, 0), listOf(device.get("device_id"), device.getLong("show_id"), device.get("package_type")))
        // A pushed account session carries no token: the stored one stays, the device account too.
        Requests.applyAuth(JSONObject().put("uid", 9).put("acc", "bob").put("vip", 1).put("exp", ""), true)
        assertEquals("t1", Utils.token)
        assertEquals("bob", mmkv.decodeString("username"))
        assertEquals(9L to 5L, mmkv.decodeLong("show_uid", 0L) to mmkv.decodeLong("device_account_uid", 0L))
        // loginStatus is expected to turn true because acc is "bob", not empty.
        assertTrue(Utils.loginStatus)
        // The blank exp of this payload clears expire_state, which the first call had set.
        assertFalse(mmkv.decodeBool("expire_state"))
        // Legacy names are read as well; blank ids get no alias.
        val legacy = Requests.enrichAuthLegacy(JSONObject().put("expired_time", "2999-01-01").put("package_type", 1).put("did", ""))
        assertEquals(listOf("2999-01-01", 1, false, false), listOf(legacy.get("exp"), legacy.get("vip"), legacy.has("device_id"), legacy.has("show_id")))
        // excess_time is filled in even though the input had none; with exp in 2999 it must come
        // out positive.
        assertTrue(legacy.getInt("excess_time") > 0)
    }

    @Test
    fun concurrentProfileLoadsShareOneRequestAndTheNextOneAsksAgain() {
        // The device session is made first, so the three loads below start from a stored token.
        Requests.ensureAuthSync()
        val loads = List(3) { CompletableFuture<JSONObject>() }
        synchronized(gate) {
            // The gate answers nothing while its lock is held, so every caller ends up in flight or waiting.
            val callers = loads.map { f -> thread { f.complete(Requests.loadSession(false)) } }
            waitUntil { callers.all { it.state == Thread.State.WAITING || it.state == Thread.State.TIMED_WAITING } }
            // One caller waits, timed, for the gate's reply; the others wait, untimed, for its flight.
            assertEquals(listOf(Thread.State.WAITING, Thread.State.WAITING, Thread.State.TIMED_WAITING), callers.map { it.state }.sorted())
        }
        // Leaving the synchronized block lets the gate answer; all three futures must then finish
        // within 10 s.
        loads.forEach { it.get(10, TimeUnit.SECONDS) }
        // Equal text for all three results means one reply was shared.
        assertEquals(1, loads.map { it.get().toString() }.toSet().size)
        // Each caller still gets its own object, so one caller can change its result without the
        // others seeing it.
        assertNotSame(loads[0].get(), loads[1].get())
        // Nine days ahead in ms; exp_ts is in seconds, so exp / 1000 is expected, which shows this
        // later call asked the gate again.
        val exp = System.currentTimeMillis() + 86_400_000L * 9
        gate.setExpiry(Utils.deviceID, exp)
        assertEquals(exp / 1000, Requests.loadSession(false).getLong("exp_ts"))
    }

    @Test
    fun sessionTheGateForgotIsReplacedByTheDeviceAccount() {
        Requests.ensureAuthSync()
        val device = gate.session(Utils.deviceID)
        // A token the gate never issued, left beside a logged-in named user, so the profile
        // request fails and Requests has to fall back to the device.
        Utils.token = "5ca1ab1e5ca1ab1e5ca1ab1e5ca1ab1e"
        Utils.loginStatus = true
        mmkv.encode("username", "bob")
        val profile = Requests.loadSession(true)
        assertEquals(device.getLong("uid"), profile.getLong("uid"))
        // The fallback profile is the device account's, so the login flag in Utils and in the
        // profile must both be false.
        assertFalse(Utils.loginStatus || profile.getBoolean("logged"))
        assertEquals("", mmkv.decodeString("username"))
        // The connect's node request re-authenticates the same way and then gets its nodes.
        Utils.token = "5ca1ab1e5ca1ab1e5ca1ab1e5ca1ab1e"
        val (nodes, payload) = runBlocking { Requests.fetchServiceList("新加坡") }
        assertEquals(1, nodes.getJSONArray("items").length())
        assertTrue(payload!!.contains("SG-01"))
        // fetchServiceList must have authenticated again and stored a new token before asking for
        // nodes.
        assertNotEquals("5ca1ab1e5ca1ab1e5ca1ab1e5ca1ab1e", Utils.token)
    }
}
