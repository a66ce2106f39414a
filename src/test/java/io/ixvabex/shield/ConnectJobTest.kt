/*
 * Tests of connecting, disconnecting and choosing a line, played against the gate's node list and
 * real loopback sockets that act as nodes. Each test starts as a visitor, drives the centre button
 * or the line picker, and runs the VPN service the app asks for. It then checks the button text,
 * the stored node id and running flags, the proxy core, and the gate's online counts. Timer-driven
 * behaviour, such as the watchdog report and the expiry disconnect, is reached by moving the main
 * looper's clock.
 */
package io.ixvabex.shield

import android.os.Looper
import android.view.View
import android.widget.ListView
import io.ixvabex.shield.corestub.ProxyCore
import io.ixvabex.shield.handler.V2RayServiceManager
import io.ixvabex.shield.service.ShieldVpnService
import io.ixvabex.shield.ui.SelectLineActivity
import io.ixvabex.shield.util.Requests
import io.ixvabex.shield.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Connect, Disconnect and Choose a line: the centre button and the line of MainFragment. */
class ConnectJobTest : HomeSteps() {

    /**
     * The centre button's label: "断开" while connected, "连接" while idle.
     */
    private val state get() = home.text(R.id.tv_show_vpn_state)

    /** The gate's online count of a node: its own count plus the sessions that reported it. */
    private fun online(ct: String, host: String): Int {
        // first() throws when no node has this host, which fails the test.
        val items = Requests.fetchNodeList(ct).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("host") == host }.getInt("ou")
    }

    @Test
    fun centreButtonConnectsToTheFastestNodeAndTheWatchdogReportsIt() {
        listenOnNodes(18082)
        startVisitor()
        tapCentre()
        // The connecting count shows only while the connection is pending, and disappears once
        // running.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tv_vpn_conn_count).visibility)
        runStartedVpnService()
        waitUntil { running }
        assertEquals("断开", state)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_vpn_conn_count).visibility)
        assertEquals("当前线路：自动匹配（香港）", home.text(R.id.current_line))
        // Only 18082 is listening, so the node that answers is the one with nid 2.
        assertEquals(2, mmkv.decodeInt("current_nid"))
        assertTrue(ProxyCore.isRunning() && mmkv.decodeBool("is_running"))
        // Reported at once; 20 s later again, under the session the app holds then (renewed here).
        waitUntil { online("香港", "127.0.0.1:18082") == 2 }
        // Renews the session first, so the report 20 s later goes out under the new one and the
        // count rises from 2 to 3.
        Requests.ensureAuthSync(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitUntil { online("香港", "127.0.0.1:18082") == 3 }
    }

    @Test
    fun secondTapStopsTheServiceAndTheScreenTurnsIdle() {
        listenOnNodes(18082)
        startVisitor()
        connect()
        val service = V2RayServiceManager.serviceControl!!.get()!!
        tapCentre()
        waitUntil { !running }
        // The service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(ProxyCore.isRunning() || mmkv.decodeBool("is_running"))
        assertEquals("连接", state)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_vpn_conn_count).visibility)
        assertEquals("当前线路：自动匹配最快网络", home.text(R.id.current_line))
    }

    @Test
    fun chosenLineIsStoredAndTheAppReconnectsThere() {
        listenOnNodes(18082, 18083)
        startVisitor()
        connect()
        fragment.binding.currentLine.performClick()
        val screen = Robolectric.buildActivity(SelectLineActivity::class.java, nextStarted(SelectLineActivity::class.java)).setup().get()
        val list = screen.findViewById<ListView>(R.id.select_line_list)
        // Position 0 is automatic matching; positions 1 to 4 are countries.
        assertEquals(listOf("自动匹配最快网络", "香港", "新加坡", "美国", "日本"), (0 until list.count).map { list.getItemAtPosition(it) })
        // Japan has no nodes: the toast shows, nothing is stored and the picker stays open.
        shadowOf(list).performItemClick(4)
        waitUntil { toastText(screen) != null }
        assertEquals("当前国家暂无节点，请切换别的国家", toastText(screen))
        assertFalse(screen.isFinishing)
        assertNull(mmkv.decodeString("select_server"))
        // Singapore is stored, the picker closes, and the app restarts the service on nid 3.
        shadowOf(list).performItemClick(2)
        waitUntil { screen.isFinishing }
        assertEquals("新加坡", mmkv.decodeString("select_server"))
        runStartedVpnService()
        waitUntil { running }
        assertEquals(3, mmkv.decodeInt("current_nid"))
        assertEquals("当前线路：新加坡", home.text(R.id.current_line))
    }

    @Test
    fun nodeWithRelayConnectsThroughTheGatesRelay() {
        listenOnNodes(18084)
        startVisitor()
        mmkv.encode("select_server", "美国")
        // The first vnext server of the first outbound in the config connect() returns is the one
        // dialled.
        val server = connect().getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("localhost", server.getString("address"))
        assertEquals(18084, server.getInt("port"))
        assertEquals(4, mmkv.decodeInt("current_nid"))
    }

    @Test
    fun countryWithoutNodesGivesTheToastAndALapsedMemberTheExpiryDialog() {
        startVisitor()
        mmkv.encode("select_server", "日本")
        tapCentre()
        waitUntil { toastText(home) != null }
        assertEquals("当前国家暂无节点，请切换别的国家", toastText(home))
        // The expiry is set one second in the past, so the next tap finds the membership lapsed.
        gate.setExpiry(Utils.deviceID, System.currentTimeMillis() - 1000L)
        tapCentre()
        waitUntil { dialog()?.text(R.id.title) == "会员已到期" }
        assertFalse(running || mmkv.decodeBool("expire_state"))
        assertEquals("连接", state)
        // Draining every started service shows that the VPN service was never asked for.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == ShieldVpnService::class.java.name })
    }

    @Test
    fun membershipEndingWhileConnectedDisconnects() {
        listenOnNodes(18082)
        startVisitor()
        val states = mutableListOf<Boolean>()
        // observeForever records every value: the initial false, true on connect, and false on
        // expiry.
        fragment.mainViewModel.isRunning.observeForever { states += it }
        gate.setExpiry(Utils.deviceID, System.currentTimeMillis() + 5000)
        connect()
        // The membership ends on the wall clock; the expiry timer then fires on the looper's clock,
        // well before the watchdog's next check at 20 s.
        waitUntil { !Utils.isMembershipActive() }
        // Six seconds is past the five-second expiry set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("会员已到期", dialog()?.text(R.id.title))
        waitUntil { !running }
        assertEquals(listOf(false, true, false), states)
        assertFalse(ProxyCore.isRunning())
        assertEquals("连接", state)
    }
}
