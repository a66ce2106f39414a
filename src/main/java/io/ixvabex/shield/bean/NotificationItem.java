/*
 * Message value holder whose isRead and setRead work on MMKV directly. Both use the messageId
 * passed in, not this item's field, so the caller picks which id is checked or marked.
 */
package io.ixvabex.shield.bean;

import com.tencent.mmkv.MMKV;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

/**
 * One notice row. Read state lives in the MMKV string set "readMessageIds", the set
 * Requests.persistMessages reads when it counts unread messages.
 */
public class NotificationItem {

    private final String messageId;
    /**
     * NotifyActivity fills this from the message's title field.
     */
    private final String type;
    private final String content;
    private final String topButtonText;
    private final String skipUrl;

    public NotificationItem(String messageId, String type, String content, String topButtonText, String skipUrl) {
        this.messageId = messageId;
        this.type = type;
        this.content = content;
        this.topButtonText = topButtonText;
        this.skipUrl = skipUrl;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTopButtonText() {
        return topButtonText;
    }

    public String getSkipUrl() {
        return skipUrl;
    }

    public boolean isRead(String messageId) {
        Set<String> readIds = MMKV.defaultMMKV().decodeStringSet("readMessageIds");
        // A set that was never written counts as empty, so every id is unread.
        return readIds != null && readIds.contains(messageId);
    }

    /**
     * Saves the id as read and stores unreadMessageCount again as persistMessages counts it: the
     * stored "Messages" whose id is not in the read set.
     */
    public void setRead(String messageId) {
        MMKV mmkv = MMKV.defaultMMKV();
        Set<String> readIds = mmkv.decodeStringSet("readMessageIds");
        // First mark on this install: no set is stored yet, so a new one is started.
        if (readIds == null) readIds = new HashSet<>();
        // Adding an id that is already present leaves the set unchanged, so marking twice changes
        // nothing.
        readIds.add(messageId);
        mmkv.encode("readMessageIds", readIds);
        int unread = 0;
        try {
            JSONArray messages = new JSONArray(mmkv.decodeString("Messages", "[]"));
            for (int i = 0; i < messages.length(); i++) {
                // Example: stored ids a, b and c with the read set {a, c} give unread 1.
                if (!readIds.contains(messages.getJSONObject(i).optString("id"))) unread++;
            }
        } catch (JSONException e) {
            // Malformed JSON stores 0, discarding anything counted before the error.
            unread = 0;
        }
        mmkv.encode("unreadMessageCount", unread);
    }
}
