/*
 * An HTTP fetch counts as needed only while winner has not completed.
 */
package io.ixvabex.shield.util

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

private fun needHttpUnlessWon(winner: CompletableDeferred<JSONObject>) = !winner.isCompleted
