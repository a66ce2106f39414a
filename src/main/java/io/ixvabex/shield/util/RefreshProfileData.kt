/*
 * Passes force straight through to Requests.loadSession.
 */
package io.ixvabex.shield.util

import org.json.JSONObject

suspend fun refreshProfileData(force: Boolean): JSONObject {
    return Requests.loadSession(force)
}
