/*
 * Implemented by callers that start a delay test on one node.
 */
package io.ixvabex.shield.handler

/** Receives the measured delay of one node in ms; -1 or less when the test failed. */
interface PingCallBack {
    fun onPingResult(delay: Long)
}
