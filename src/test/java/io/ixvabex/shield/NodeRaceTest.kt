/*
 * Tests Requests.raceNodeConnect, which asks the gate for a line's nodes both over the WebSocket
 * and over HTTP. race runs it blocking, and countries reduces the reply to each node's ct field.
 * The tests stall the socket by holding GateClient's monitor, and clear GateClient.token to make a
 * request fail; this decides which path answers. The last test stops the gate so that both paths
 * fail. Each success test calls ensureAuthSync first so that a session exists.
 */
package io.ixvabex.shield

import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.util.Requests
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Requests.raceNodeConnect: node.connect over the WebSocket, over HTTP when the socket is late, the error when both fail. */
class NodeRaceTest : AppTest() {

    private fun race(line: String?): JSONObject = runBlocking { Requests.raceNodeConnect(line) }

    /**
     * Reads d's items array and keeps each item's ct, in order.
     */
    private fun countries(d: JSONObject) = (0 until d.getJSONArray("items").length()).map { d.getJSONArray("items").getJSONObject(it).getString("ct") }

    @Test
    fun socketAnswerGivesTheNodesOfTheLine() {
        Requests.ensureAuthSync()
        // A named line answers only its own nodes, two here, while the other name and null both
        // give all four.
        assertEquals(listOf("香港", "香港"), countries(race("香港")))
        assertEquals(4, countries(race("自动匹配最快网络")).size)
        assertEquals(4, countries(race(null)).size)
    }

    @Test
    fun httpAnswersWhenTheSocketDoesNotInTime() {
        Requests.ensureAuthSync()
        // Holding GateClient's lock stalls its WebSocket (link() waits for it); the HTTP twin does not need it.
        val nodes = synchronized(GateClient) {
            // The future is awaited inside the lock, so the socket cannot send before get returns;
            // the answer must come from HTTP within 10 s.
            CompletableFuture.supplyAsync { race("新加坡") }.get(10, TimeUnit.SECONDS)
        }
        assertEquals(listOf("新加坡"), countries(nodes))
    }

    @Test
    fun aLateSocketStillWinsWhenHttpFailsFirst() {
        Requests.ensureAuthSync()
        val tk = GateClient.token
        val nodes = synchronized(GateClient) {
            val race = CompletableFuture.supplyAsync { race("新加坡") }
            // The HTTP twin, sent at 1.5 s without a session, is refused; the stalled socket then sends with it.
            GateClient.token = null
            // 2.5 s covers the HTTP send at 1.5 s, so that request goes out without a token. The
            // token is back before the lock is released.
            Thread.sleep(2500)
            GateClient.token = tk
            race
        }.get(10, TimeUnit.SECONDS)
        assertEquals(listOf("新加坡"), countries(nodes))
    }

    @Test
    fun bothFailingRethrowTheLastError() {
        // Without a token both paths are refused, and the error thrown is an IllegalStateException
        // with "auth required".
        GateClient.token = null
        try {
            race("香港")
            fail("no session, yet nodes")
        } catch (e: IllegalStateException) {
            assertEquals("auth required", e.message)
        }
        // With the gate stopped, both paths fail on I/O. Running on another thread with a 12 s
        // limit keeps a hang from blocking the test.
        gate.stop()
        val failed = CompletableFuture.supplyAsync { runCatching { race("香港") } }.get(12, TimeUnit.SECONDS)
        assertTrue(failed.exceptionOrNull() is java.io.IOException)
    }
}
