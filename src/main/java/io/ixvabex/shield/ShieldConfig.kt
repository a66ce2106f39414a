/*
 * Holds the build-time channel constant and the gate address lookup; the JVM property is read on
 * each call and never cached.
 */
package io.ixvabex.shield

object ShieldConfig {

    const val OFFICIAL_CHANNEL = BuildConfig.CHANNEL_CODE

    /** WebSocket base of the gate; the JVM property shield.gate (e.g. ws://127.0.0.1:8787) overrides it. */
    fun gateUrl(): String = System.getProperty("shield.gate") ?: "wss://gate.example.com"
}
