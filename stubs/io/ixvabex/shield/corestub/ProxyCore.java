/*
 * Only outbounds with settings.vnext are found, so a config whose server is under settings.servers
 * (as V2Ray's Shadowsocks and Trojan outbounds use) fails to start here, though V2Ray runs it. The
 * delay is a direct TCP connect, not a request sent through the outbound as V2Ray measures it.
 */
package io.ixvabex.shield.corestub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the native proxy core (the V2Ray engine a VPN client runs, reached through libv2ray), which is
 * not rebuilt here. It checks the JSON config the app builds (an outbound with an address and a port), keeps
 * the running state, and measures an outbound's delay by a real TCP connect to that address and port. It
 * carries no traffic.
 */
public final class ProxyCore {
    private static volatile String runningConfig;

    private ProxyCore() {
    }

    /** Runs with the config; false (and not running) when it has no outbound with an address and a port. */
    public static synchronized boolean start(String config) {
        runningConfig = outboundAddress(config) == null ? null : config;
        return runningConfig != null;
    }

    public static synchronized void stop() {
        runningConfig = null;
    }

    public static boolean isRunning() {
        return runningConfig != null;
    }

    /** Milliseconds, rounded up, that a TCP connect to the config's outbound takes; -1 when it fails. */
    public static long measureOutboundDelay(String config, int timeoutMs) {
        InetSocketAddress target = outboundAddress(config);
        if (target == null) return -1;
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(target.getHostString(), target.getPort()), timeoutMs);
        } catch (IOException e) {
            return -1;
        }
        return (System.nanoTime() - begin + 999_999) / 1_000_000;
    }

    /** The server of the first outbound that has one (settings.vnext), unresolved; null when there is none. */
    private static InetSocketAddress outboundAddress(String config) {
        try {
            JSONArray outbounds = new JSONObject(config).getJSONArray("outbounds");
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject settings = outbounds.getJSONObject(i).optJSONObject("settings");
                JSONArray vnext = settings == null ? null : settings.optJSONArray("vnext");
                if (vnext == null || vnext.length() == 0) continue;
                JSONObject server = vnext.getJSONObject(0);
                String address = server.optString("address");
                int port = server.optInt("port", -1);
                if (address.isEmpty() || port < 1 || port > 65535) return null;
                return InetSocketAddress.createUnresolved(address, port);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
