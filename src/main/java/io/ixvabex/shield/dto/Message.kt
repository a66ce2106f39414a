package io.ixvabex.shield.dto

import org.json.JSONObject

/** One notice as Requests.persistMessages stores it; isRead comes from the saved readMessageIds. */
class Message(
    val id: String,
    val type: String,
    val title: String,
    val content: String,
    val time: String,
    val jumpLink: String,
    val topButtonText: String,
) {
    var isRead: Boolean = false

    /** The stored field names of persistMessages plus is_read. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("message_id", id)
        .put("message_type", type)
        .put("title", title)
        .put("message_title", title)
        .put("content", content)
        .put("message_content", content)
        .put("time", time)
        .put("jump_link", jumpLink)
        .put("top_button_text", topButtonText)
        .put("is_read", isRead)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): Message {
            val msg = Message(
                id = json.optString("id", json.optString("message_id")),
                type = json.optString("message_type"),
                title = json.optString("title", json.optString("message_title")),
                content = json.optString("content", json.optString("message_content")),
                time = json.optString("time"),
                jumpLink = json.optString("jump_link"),
                topButtonText = json.optString("top_button_text"),
            )
            msg.isRead = json.optBoolean("is_read", false)
            return msg
        }
    }
}
