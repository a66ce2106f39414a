/*
 * Message list screen. loadMessages rebuilds notificationList from the messageList JSON in MMKV
 * and then notifies the adapter. The adapter was given the same list object, so the list is
 * cleared and refilled in place rather than replaced. A pull-to-refresh calls Requests.getMessage;
 * its callback stops the spinner and reloads from storage, so the rows show whatever the request
 * saved.
 */
package io.ixvabex.shield.activity;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.adapter.NotificationAdapter;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.bean.NotificationItem;
import io.ixvabex.shield.databinding.ActivityNotifyBinding;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored messages ("messageList") with their unread marks; pulling down fetches them again.
 */
public class NotifyActivity extends BaseActivity {

    private ActivityNotifyBinding binding;
    /**
     * Shared by reference with the adapter, so it must be changed in place and never reassigned.
     */
    private final List<NotificationItem> notificationList = new ArrayList<>();
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        binding = ActivityNotifyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ViewCompat.setOnApplyWindowInsetsListener(binding.notifyRootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Side and bottom system-bar insets become padding; the top stays 0.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        setLightStatus();
        binding.notifyPageToolbar.setNavigationOnClickListener(view -> finish());

        adapter = new NotificationAdapter(notificationList, this);
        binding.recyclerviewNotify.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerviewNotify.setAdapter(adapter);
        binding.refreshNotifyList.setOnRefreshListener(() -> Requests.INSTANCE.getMessage(this, result -> {
            // The callback's result is not looked at; the spinner stops and the list reloads
            // either way.
            binding.refreshNotifyList.setRefreshing(false);
            loadMessages();
        }));
        loadMessages();
    }

    private void loadMessages() {
        // Cleared first, so storage that cannot be parsed ends with an empty list and the no-data
        // view.
        notificationList.clear();
        try {
            JSONArray messages = new JSONArray(MMKV.defaultMMKV().decodeString("messageList", "[]"));
            // A bad entry throws out of the loop, and the items added before it stay in the list.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // optString gives an empty string for a missing field; the message's title is
                // stored as the item's type.
                notificationList.add(new NotificationItem(message.optString("id"),
                        message.optString("title"), message.optString("content"),
                        message.optString("top_button_text"), message.optString("jump_link")));
            }
        } catch (Exception e) {
            OgLog.w("messageList: " + e.getMessage());
        }
        adapter.notifyDataSetChanged();
        binding.linearNoData.setVisibility(notificationList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The message's dialog; its button opens the jump link when the message has one. */
    public void showNotifyDialog(String type, String content, String topButtonText, String skipUrl) {
        Utils.INSTANCE.showDialog(this, type, content, topButtonText, view -> {
            // A null or empty skipUrl opens nothing.
            if (skipUrl != null && !skipUrl.isEmpty()) {
                Utils.INSTANCE.openUri(this, skipUrl);
            }
        });
    }
}
