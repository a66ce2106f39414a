/*
 * Runs one proxy session as an Android VpnService. V2RayServiceManager starts it with a config
 * intent; onStartCommand drops any earlier tun, builds a new one when asked, starts ProxyCore and
 * reports the outcome. Every stop path goes through shutDown, which stops the core, closes the
 * tun, reports and stops the service. onCreate publishes the instance so that stopVService can
 * reach stopAll.
 */
package io.ixvabex.shield.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.lang.ref.WeakReference;

import io.ixvabex.shield.corestub.ProxyCore;
import io.ixvabex.shield.handler.V2RayServiceManager;
import io.ixvabex.shield.util.OgLog;

/**
 * Runs the proxy core with the config V2RayServiceManager hands over, behind a tun that takes all traffic
 * (or without one in proxy-only mode), and reports running, stopped or a failed start back through
 * V2RayServiceManager.
 */
public class ShieldVpnService extends VpnService {
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_TUN = "tun";
    public static final String EXTRA_SESSION = "session";

    /** The tun's own private address; all traffic is routed into it. */
    private static final String TUN_ADDRESS = "10.10.14.1";
    /**
     * A /30 prefix gives a four-address subnet around TUN_ADDRESS.
     */
    private static final int TUN_PREFIX = 30;

    /**
     * Non-null only between a successful establishTun and closeTun; onDestroy uses this to tell
     * whether anything is left to stop.
     */
    private ParcelFileDescriptor tun;

    @Override
    public void onCreate() {
        super.onCreate();
        // Held weakly, so the manager's reference does not keep a destroyed service alive.
        V2RayServiceManager.INSTANCE.setServiceControl(new WeakReference<>(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a config, stops the service without reporting any state.
        String config = intent == null ? null : intent.getStringExtra(EXTRA_CONFIG);
        if (config == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // An intent without the extra runs in tun mode.
        boolean useTun = intent.getBooleanExtra(EXTRA_TUN, true);
        // A new start replaces the tun of the previous one.
        closeTun();
        if (useTun) {
            tun = establishTun(intent.getStringExtra(EXTRA_SESSION));
        }
        // Thanks to the short circuit, a missing tun fails the start before ProxyCore.start is
        // tried.
        if ((useTun && tun == null) || !ProxyCore.start(config)) {
            OgLog.w("ShieldVpnService: start failed, tun " + (tun != null));
            // shutDown also stops any core left over from an earlier start.
            shutDown(V2RayServiceManager.STATE_START_FAILED);
        } else {
            V2RayServiceManager.INSTANCE.report(V2RayServiceManager.STATE_RUNNING);
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    /** Stops the core and closes the tun; V2RayServiceManager.stopVService calls this. */
    public void stopAll() {
        shutDown(V2RayServiceManager.STATE_STOPPED);
    }

    @Override
    public void onRevoke() {
        // Losing the VPN permission is handled like a normal stop and reports STATE_STOPPED.
        stopAll();
    }

    @Override
    public void onDestroy() {
        // Skipped once shutDown has closed the tun and stopped the core, so a normal stop does not
        // report twice.
        if (tun != null || ProxyCore.isRunning()) {
            stopAll();
        }
        super.onDestroy();
    }

    private void shutDown(int state) {
        ProxyCore.stop();
        closeTun();
        V2RayServiceManager.INSTANCE.report(state);
        // stopSelf leads to onDestroy, whose check then finds nothing left to stop.
        stopSelf();
    }

    private void closeTun() {
        if (tun == null) return;
        try {
            tun.close();
        } catch (IOException e) {
            OgLog.w("close tun: " + e.getMessage());
        }
        // Cleared even when close throws, so a failed close is not tried again.
        tun = null;
    }

    /** The system's tun for this session; null when the system gives none. */
    private ParcelFileDescriptor establishTun(String session) {
        return new Builder()
                .setSession(session)
                .addAddress(TUN_ADDRESS, TUN_PREFIX)
                .addRoute("0.0.0.0", 0)
                .establish();
    }
}
