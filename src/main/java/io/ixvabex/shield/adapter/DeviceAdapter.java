/*
 * Binds a list of device items into rows that show an image, a name, an optional gid line and a
 * remove control. The owning DeviceManagerActivity provides the context for colors and strings,
 * shows toasts, and handles removal and help navigation. A tap on the gid copies it, a tap on
 * remove asks for confirmation and then passes an id to the activity, and a tap on a row with no
 * gid that cannot be removed shows a bind dialog. Each holder remembers the name view's original
 * colors so that rows can be reset when holders are reused.
 */
package io.ixvabex.shield.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.ixvabex.shield.R;
import io.ixvabex.shield.activity.DeviceManagerActivity;
import io.ixvabex.shield.bean.DeviceItem;
import io.ixvabex.shield.util.Utils;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    private List<DeviceItem> deviceList;
    private DeviceManagerActivity mActivity;
    public DeviceAdapter(List<DeviceItem> deviceList, DeviceManagerActivity activity) {
        this.deviceList = deviceList;
        this.mActivity = activity;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_info_item_layout, parent, false);
        return new DeviceViewHolder(view);
    }


    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DeviceItem deviceItem = deviceList.get(position);

        // 设置数据
        holder.ivDeviceImg.setImageResource(deviceItem.getDeviceImageResId());
        holder.tvDeviceName.setText(deviceItem.getDeviceName());

        // Only the row at position 1, and only when it has no remove control, gets
        // dialog_left_btn_color; every other case restores the color saved in the holder.
        if(position==1&&!deviceItem.isShowRemove()){
            holder.tvDeviceName.setTextColor(ContextCompat.getColor(mActivity,R.color.dialog_left_btn_color));
        }else{
            // A recycled holder may carry that color from an earlier row.
            holder.tvDeviceName.setTextColor(holder.nameColor);
        }
        // A null or empty gid hides the line. Visibility is set in both branches because a reused
        // holder may still be GONE from an earlier row.
        if(deviceItem.getGid()==null||deviceItem.getGid().isEmpty()){
            holder.tvGid.setVisibility(View.GONE);
        }else{
            holder.tvGid.setVisibility(View.VISIBLE);
            holder.tvGid.setText(deviceItem.getGid());
        }

        holder.tvRemoveDevice.setVisibility(deviceItem.isShowRemove()?View.VISIBLE:View.GONE);
        // Listeners are replaced on every bind, so each lambda captures the deviceItem of the row
        // that is currently shown, not one from an earlier use of the holder.
        holder.tvGid.setOnClickListener(v -> {
            Utils.INSTANCE.copyToClipboard(mActivity,deviceItem.getGid());
            mActivity.showToast(mActivity.getString(R.string.gid_copy_done));
        });
        holder.tvRemoveDevice.setOnClickListener(removeButton->{
            Utils.INSTANCE.showDialog(mActivity,
                    mActivity.getString(R.string.dialog_remove_title),
                    mActivity.getString(R.string.dialog_remove_body),
                    "确定",
                    "取消",
                    v ->{
                        // The hardware id is preferred, and the gid is the fallback when it is
                        // null or empty. For example, a hardwareDid of "" and a gid of "G1" leads
                        // to remove("G1").
                        String deviceId = deviceItem.getHardwareDid();
                        if(deviceId==null||deviceId.isEmpty()){
                            deviceId=deviceItem.getGid();
                        }
                        mActivity.remove(deviceId);
                    },
                    v ->{}
            );
        });
        holder.itemView.setOnClickListener(v->{
            // The bind dialog opens only for rows with no remove control and no gid; a tap on any
            // other row does nothing. Its first button just closes the dialog, and its second
            // button opens help.
            if(!deviceItem.isShowRemove()&&(deviceItem.getGid()==null||deviceItem.getGid().isEmpty())){
                Utils.INSTANCE.showDialog(mActivity,
                        mActivity.getString(R.string.dialog_bind_title),
                        mActivity.getString(R.string.dialog_bind_body),
                        "关闭",
                        "帮助中心",
                        v1 -> {},
                        v1 -> {
                            mActivity.openHelpForIntent();
                        }
                );
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as zero rows instead of being dereferenced.
        return deviceList != null ? deviceList.size() : 0;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView ivDeviceImg;
        TextView tvDeviceName;
        TextView tvGid;
        TextView tvRemoveDevice;
        ColorStateList nameColor;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            ivDeviceImg = itemView.findViewById(R.id.iv_device_img);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            // This is read right after the view is looked up and before any bind changes the
            // color, so it holds the layout's default ColorStateList.
            nameColor = tvDeviceName.getTextColors();
            tvGid = itemView.findViewById(R.id.tv_gid);
            tvRemoveDevice=itemView.findViewById(R.id.tv_remove_device);
        }
    }
}
