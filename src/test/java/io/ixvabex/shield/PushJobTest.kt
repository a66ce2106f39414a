/*
 * Checks how GatePushService reacts to the gate's pushes while the app is connected and logged in
 * with an account from another device. It starts as the visitor and keeps the device account's
 * session, then logs in, connects, creates the push service and pings over the socket. A
 * user_update push carrying a renewed session updates the stored expiry and home's membership line
 * without dropping the connection. A package_info push with exp true stops the VPN and the proxy
 * core, and a logout push returns the app to the device account. The service is destroyed in
 * finally, so a failing step does not leave it running.
 */
package io.ixvabex.shield

import io.ixvabex.shield.corestub.ProxyCore
import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.service.GatePushService
import io.ixvabex.shield.util.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Push: GatePushService acts on the gate's user_update, package_info and logout. */
class PushJobTest : HomeSteps() {

    @Test
    fun pushesApplyTheSessionStopTheVpnAndLogOut() {
        listenOnNodes(18082)
        startVisitor()
        val device = gate.session(Utils.deviceID)
        gateRpc("auth.register", account("pushed01", "another-device"))
        // One day of membership (86 400 000 ms), so the account has time to connect with.
        gate.setExpiry("pushed01", System.currentTimeMillis() + 86_400_000L)
        logIn(home, "pushed01")
        connect()
        val push = Robolectric.buildService(GatePushService::class.java).create()
        // Answered over the socket, so the gate has it among the clients it pushes to.
        GateClient.rpc("sys.ping", JSONObject())
        try {
            // The account was renewed elsewhere: the pushed session is stored and home shows it.
            val exp = System.currentTimeMillis() + 86_400_000L * 40 + 3_600_000L
            gate.setExpiry("pushed01", exp)
            gate.push("user_update", gate.session("pushed01").toString())
            waitUntil { home.text(R.id.user_account_info) == "标准会员 · 剩余 40 天" }
            // The app stores the expiry in seconds: exp / 1000.
            assertEquals(exp / 1000, mmkv.decodeLong("exp_ts", 0L))
            assertTrue(running && Utils.loginStatus)
            gate.push("package_info", "{\"exp\":true}")
            waitUntil { !running }
            assertFalse(ProxyCore.isRunning())
            assertEquals("连接", home.text(R.id.tv_show_vpn_state))
            gate.push("logout", null)
            // After logout the app is back on the device account, whose uid home shows again.
            waitUntil { !Utils.loginStatus && home.text(R.id.user_gid) == device.getLong("uid").toString() }
            assertEquals("", Utils.getUsername())
            // The token the app now holds is the device account's.
            assertEquals(device.getLong("uid"), gateRpc("user.profile", JSONObject(), Utils.token).getLong("uid"))
        } finally {
            push.destroy()
        }
    }
}
