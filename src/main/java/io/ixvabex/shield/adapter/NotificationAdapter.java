/*
 * Shows notifications as rows with a type, content text and an unread marker. A tap marks the item
 * as read by its message id, hides the marker on that row at once, and asks NotifyActivity to open
 * a dialog with the item's type, content, button text and skip URL. Read state comes from the item
 * itself through isRead and setRead with its message id.
 */
package io.ixvabex.shield.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.ixvabex.shield.R;
import io.ixvabex.shield.activity.NotifyActivity;
import io.ixvabex.shield.bean.NotificationItem;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private List<NotificationItem> notificationList;
    private NotifyActivity notifyActivity;

    public NotificationAdapter(List<NotificationItem> notificationList,NotifyActivity activity) {
        this.notificationList = notificationList;
        this.notifyActivity=activity;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notify_adapter_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        NotificationItem item = notificationList.get(position);
        holder.tvNotifyType.setText(item.getType());
        holder.tvNotifyContent.setText(item.getContent());
        // The marker is shown only when the item reports its own message id as unread, and it is
        // reset on every bind for reused holders.
        holder.imgIsRead.setVisibility(item.isRead(item.getMessageId())?View.GONE:View.VISIBLE);

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            // The marker is hidden directly on the holder instead of through a notify call, so
            // only this row's view changes; later binds take the state from isRead again.
            item.setRead(item.getMessageId());
            holder.imgIsRead.setVisibility(View.GONE);
            notifyActivity.showNotifyDialog(item.getType(),item.getContent(),item.getTopButtonText(),item.getSkipUrl());
        });
    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    // ViewHolder 类
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView tvNotifyType;
        TextView tvNotifyContent;
        ImageView imgIsRead;
        public NotificationViewHolder(View itemView) {
            super(itemView);
            tvNotifyType = itemView.findViewById(R.id.tv_notify_type);
            tvNotifyContent = itemView.findViewById(R.id.tv_notify_content);
            imgIsRead = itemView.findViewById(R.id.img_is_read);
        }
    }
}
