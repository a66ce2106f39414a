/*
 * Hands a node delay test to the proxy core with a fixed limit of 3000 ms.
 */
package io.ixvabex.shield.handler

import io.ixvabex.shield.corestub.ProxyCore

object SpeedtestManager {
    private const val TIMEOUT_MS = 3000

    /** Delay in ms to the config's outbound, measured by the core; -1 when it cannot be reached. */
    fun realPing(config: String): Long = ProxyCore.measureOutboundDelay(config, TIMEOUT_MS)
}
