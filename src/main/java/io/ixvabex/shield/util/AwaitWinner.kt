/*
 * Suspends until the shared winner deferred holds a result, then returns it.
 */
package io.ixvabex.shield.util

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

private suspend fun awaitWinner(winner: CompletableDeferred<JSONObject>) = winner.await()
