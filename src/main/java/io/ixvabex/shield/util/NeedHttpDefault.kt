/*
 * Ignores its JSON argument and always answers that no HTTP fetch is needed.
 */
package io.ixvabex.shield.util

import org.json.JSONObject

private suspend fun needHttpDefault(json: JSONObject): Boolean = false
