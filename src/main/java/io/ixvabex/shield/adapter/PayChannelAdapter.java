/*
 * Shows payment channels as a single-choice list with a checkbox on each row. The adapter keeps
 * the selected index. A tap moves the selection, rebinds the old and new rows so that only one
 * stays checked, and then reports the position to an optional listener. The checkbox drawable
 * depends on whether the channel is a super VIP one.
 */
package io.ixvabex.shield.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.ixvabex.shield.R;
import io.ixvabex.shield.bean.PayChannel;

import java.util.List;

public class PayChannelAdapter extends RecyclerView.Adapter<PayChannelAdapter.ViewHolder> {
    private List<PayChannel> payChannelList;
    private OnItemClickListener onItemClickListener;
    /**
     * The initial 0 means the first channel shows as checked before any tap. With an empty list,
     * no row matches it.
     */
    int selectedPosition =0;
    public PayChannelAdapter(List<PayChannel> payChannelList) {
        this.payChannelList = payChannelList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_select_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PayChannel item = payChannelList.get(position);

        holder.imgChannelIcon.setImageResource(item.getIconResource());
        holder.tvChannelName.setText(item.getName());
        // This is set on every bind, so a reused checkbox never keeps the check from another row.
        holder.cbChannelOption.setChecked(position == selectedPosition);

        if(item.isSuperVip()){
            holder.cbChannelOption.setButtonDrawable(R.drawable.select_platinum_check);
        }else{
            holder.cbChannelOption.setButtonDrawable(R.drawable.select_bronze_check);
        }

        holder.itemView.setOnClickListener(v -> {
            // Example: with row 0 selected, a tap on row 2 saves 0, sets the selection to 2, then
            // rebinds rows 0 and 2 so that 0 unchecks and 2 checks. A tap on the row that is
            // already selected rebinds that row twice.
            int previousSelectedPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(previousSelectedPosition);
            notifyItemChanged(selectedPosition);

            // The listener is optional; without it, a tap only moves the visual selection.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(position);
            }

        });

    }

    @Override
    public int getItemCount() {
        return payChannelList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgChannelIcon;
        TextView tvChannelName;
        CheckBox cbChannelOption;

        public ViewHolder(View itemView) {
            super(itemView);
            imgChannelIcon = itemView.findViewById(R.id.img_channel_icon);
            tvChannelName = itemView.findViewById(R.id.tv_channel_name);
            cbChannelOption = itemView.findViewById(R.id.cb_channel_option);
        }
    }

    // 设置点击事件监听
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    // 定义点击事件接口
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
