/*
 * Starts and stops ShieldVpnService and relays its state to a single listener. startVService turns
 * the node link into a core config through AngConfigManager and V2rayConfigManager and passes it
 * to the service in an intent. The service registers itself in serviceControl and reports through
 * report, which moves each callback onto the main thread.
 */
package io.ixvabex.shield.handler

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.ixvabex.shield.corestub.ProxyCore
import io.ixvabex.shield.service.ShieldVpnService
import io.ixvabex.shield.util.OgLog
import io.ixvabex.shield.util.Utils
import java.lang.ref.WeakReference

object V2RayServiceManager {
    const val STATE_STOPPED = 0
    const val STATE_RUNNING = 1
    const val STATE_START_FAILED = 2

    /** Receives the service's reports (one of the STATE_ values) on the main thread. */
    fun interface StateListener {
        fun onState(state: Int)
    }

    @Volatile
    var stateListener: StateListener? = null

    /** The live service, set when it is created; stopVService stops through it. */
    @Volatile
    var serviceControl: WeakReference<ShieldVpnService>? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Starts the service on the node's Base64 link [content]: with a tun in pref_mode "VPN" (the default),
     * without one (proxy only) in any other mode; through the relay [server] when [isTransfer].
     */
    fun startVService(
        context: Context,
        content: String,
        language: String,
        porxy: String,
        server: String,
        isTransfer: Boolean,
    ) {
        // A link that does not decode or parse gives a null profile, which ends in the same
        // failed-start report as a config with no server.
        val profile = AngConfigManager.getConfig(Utils.decode(content))
        val config = profile?.let { V2rayConfigManager.getV2rayConfig(it, server, isTransfer) }
        if (config == null || !config.status) {
            OgLog.w("startVService: no config for the node")
            // Reported here without starting the service, so the listener still hears of the
            // failure.
            report(STATE_START_FAILED)
            return
        }
        // pref_mode is read on every start, so a mode change applies from the next connect.
        val intent = Intent(context, ShieldVpnService::class.java)
            .putExtra(ShieldVpnService.EXTRA_CONFIG, config.content)
            .putExtra(ShieldVpnService.EXTRA_TUN, (MmkvManager.decodeSettingsString("pref_mode") ?: "VPN") == "VPN")
            .putExtra(ShieldVpnService.EXTRA_SESSION, language)
        context.startService(intent)
    }

    fun stopVService(context: Context) {
        // Does nothing, and reports nothing, when the service was never created or has already
        // been collected.
        serviceControl?.get()?.stopAll()
    }

    fun isRunning(): Boolean = ProxyCore.isRunning()

    fun report(state: Int) {
        // Posted so that listeners always run on the main thread; the listener is read when the
        // post runs, so one set in between still receives the state.
        mainHandler.post { stateListener?.onState(state) }
    }
}
