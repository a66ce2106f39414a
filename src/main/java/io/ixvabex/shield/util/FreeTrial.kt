/*
 * Makes no request and always reports JSON with code 500 and a fixed message.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import org.json.JSONObject

suspend fun freeTrial(postCallback: PostCallback) {
    val data = JSONObject()
    data.put("code", 500)
    data.put("msg", "未开放")
    postCallback.onPostComplete(data.toString())
}
