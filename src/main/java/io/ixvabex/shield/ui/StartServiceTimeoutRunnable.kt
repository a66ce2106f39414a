/*
 * Timeout side of the ping race. It flags the timeout, and if no ping has succeeded, it connects
 * to the fallback node passed in: through a transfer path when one exists, directly otherwise.
 */
package io.ixvabex.shield.ui

import io.ixvabex.shield.util.OgLog
import kotlin.jvm.internal.Ref

/**
 * ping 超时处理：未成功时走中转或直连人数最少的节点
 */
class StartServiceTimeoutRunnable(
    private val hasTimedOut: Ref.BooleanRef,
    private val pingSuccess: Ref.BooleanRef,
    private val hasTransferPath: Ref.BooleanRef,
    private val fragment: MainFragment,
    private val leastContent: String,
    private val leastLanguage: String,
    private val leastPorxy: String,
    private val leastHost: String,
    private val leastNid: Int
) : Runnable {
    override fun run() {
        // This is set before the success check so that any ping result arriving afterwards can no
        // longer start the service.
        hasTimedOut.element = true
        if (pingSuccess.element) return

        if (hasTransferPath.element) {
            fragment.startTransfer(leastContent, leastLanguage, leastPorxy, leastHost, leastNid)
        } else {
            OgLog.d("无中转路径，直连人数最少节点 nid=$leastNid")
            fragment.connectDirectNode(leastContent, leastLanguage, leastPorxy, leastHost, leastNid)
        }
    }
}
