/*
 * Holds one notice and maps it to and from a JSONObject with snake_case keys, so a list written
 * with toJson reads back through fromJson.
 */
package io.ixvabex.shield.dto

import org.json.JSONObject

/** One notice as Requests.persistMessages stores it; isRead comes from the saved readMessageIds. */
class Message(
    val id: String,
    val title: String,
    val content: String,
    val jumpLink: String,
    val topButtonText: String,
) {
    /**
     * fromJson never sets this, so a parsed notice starts unread until the caller marks it.
     */
    var isRead: Boolean = false

    /** The fields of messageList that the notice screen reads, and the read mark. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("content", content)
        .put("jump_link", jumpLink)
        .put("top_button_text", topButtonText)
        .put("is_read", isRead)

    companion object {
        // optString gives an empty string for a missing key, so a partial object still builds;
        // is_read is ignored here.
        @JvmStatic
        fun fromJson(json: JSONObject): Message = Message(
            id = json.optString("id"),
            title = json.optString("title"),
            content = json.optString("content"),
            jumpLink = json.optString("jump_link"),
            topButtonText = json.optString("top_button_text"),
        )
    }
}
