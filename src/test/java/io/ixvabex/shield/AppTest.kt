/*
 * Sets up each test as a fresh install talking to its own in-process gate, and supplies the VPN
 * builder behaviour that Robolectric lacks. startGate publishes the gate URL, grants VPN
 * permission, pauses frames and clears the boot cache held in Requests. stopGate stops the core,
 * the gate and the node sockets, then resets EventBus. The helpers start the home screen, open
 * node ports, and run the VPN service the app asks for. All of them wait through waitUntil, which
 * moves the looper clock and real time forward together.
 */
package io.ixvabex.shield

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.gatestub.GateStub
import io.ixvabex.shield.service.ShieldVpnService
import io.ixvabex.shield.ui.MainFragment
import io.ixvabex.shield.util.Requests
import com.tencent.mmkv.MMKV
import io.ixvabex.shield.corestub.ProxyCore
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** The system's part that Robolectric lacks: a tun for VpnService.Builder.establish(), and the address
 * parsing of addAddress/addRoute (android's InetAddress.parseNumericAddress, missing from the JVM). */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Robolectric injects the real builder so each shadowed method can return it for chaining.
     */
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/** Runs each test against an in-process gate stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
abstract class AppTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own gate.
     */
    protected val gate = GateStub()
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val mmkv: MMKV get() = MMKV.defaultMMKV()
    private val nodes = mutableListOf<ServerSocket>()
    private val services = mutableListOf<ShieldVpnService>()

    @Before
    fun startGate() {
        // Port 0 asks for any free port; the port that start returns goes into the URL the app
        // reads.
        System.setProperty("shield.gate", "ws://127.0.0.1:${gate.start(0)}")
        // A null prepare result means VpnService.prepare reports the permission as already
        // granted, so no consent screen is started.
        ShadowVpnService.setPrepareResult(null)
        // Frames wait for the clock instead of moving it: unpaused, each frame of the home's endless ring
        // animation advances the clock, and the app's timers (ping fallback, countdown, toasts) race ahead.
        ShadowChoreographer.setPaused(true)
        // Requests keeps the boot config for the process's life; each test is a fresh install on its own gate.
        Requests::class.java.getDeclaredField("bootCache").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopGate() {
        // EventBus is reset last: clearing its caches and default instance gives the next test a
        // new bus, with no subscribers left over from this one.
        ProxyCore.stop()
        gate.stop()
        nodes.forEach { it.close() }
        EventBus.clearCaches()
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Opens the node ports of the gate's data file, so real pings reach them. */
    protected fun listenOnNodes(vararg ports: Int) {
        // Each socket binds only on loopback with a backlog of 50, and stopGate closes it.
        ports.forEach { nodes += ServerSocket(it, 50, java.net.InetAddress.getLoopbackAddress()) }
    }

    /** Runs the main looper along with real time until [cond] holds. */
    protected fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
        // The deadline is wall-clock time. Each round moves the looper 20 ms and sleeps 20 ms, so
        // background threads progress while posted work runs, giving at most about 750 rounds in
        // 15000 ms.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The app's start, past the one-time guide unless [guide], until the visitor session is stored. */
    protected fun startHome(guide: Boolean = false): ActivityController<HomeShellActivity> {
        // Presetting guide_shown makes the start skip the guide.
        if (!guide) mmkv.encode("guide_shown", true)
        val home = Robolectric.buildActivity(HomeShellActivity::class.java).setup()
        waitUntil { mainFragment(home.get())?.view != null }
        // Home then signs this device in as a visitor; tests go on once its refresh has shown the expiry,
        // so that it lands before anything a test does next.
        waitUntil { home.get().findViewById<TextView>(R.id.tv_expired_date).text.isNotEmpty() }
        return home
    }

    protected fun mainFragment(home: HomeShellActivity): MainFragment? =
        home.supportFragmentManager.fragments.filterIsInstance<MainFragment>().firstOrNull()

    /** Plays the system: runs the service that the app asked to start. */
    protected fun runStartedVpnService(): Intent {
        var intent: Intent? = null
        // nextStartedService consumes the queue, so any other services started before the VPN
        // service are dropped while searching for it.
        waitUntil { shadowOf(app).nextStartedService?.takeIf { it.component?.className == ShieldVpnService::class.java.name }?.also { intent = it } != null }
        // Held as the system holds its services; the app keeps only a weak reference.
        services += Robolectric.buildService(ShieldVpnService::class.java, intent).create().startCommand(0, 1).get()
        // waitUntil returns only once intent has been set, so it is non-null here.
        return intent!!
    }
}
