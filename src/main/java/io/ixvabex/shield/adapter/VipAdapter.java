/*
 * Renders purchasable service plans as cards. Each card shows optional flag text, a discount badge
 * rotated -45 degrees, the service type, an average price line and the price. While Utils reports
 * a new event, the card shows the discount price with the normal price struck through beside it.
 * Backgrounds and text colors switch between platinum and bronze styles by the super VIP flag. A
 * card tap passes its item to the listener registered through setVipOnclickListener, which must be
 * set before any card is tapped. The context from the constructor is used only for color lookups.
 */
package io.ixvabex.shield.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.ixvabex.shield.R;
import io.ixvabex.shield.bean.VipItem;
import io.ixvabex.shield.ui.LeanTextView;
import io.ixvabex.shield.ui.MarqueeTextView;
import io.ixvabex.shield.util.Utils;

import java.util.List;

public class VipAdapter extends RecyclerView.Adapter<VipAdapter.VipViewHolder> {

    private List<VipItem> vipItems;
    VipOnclickListener vipOnclickListener;
    private Context context;
    public VipAdapter(Context context, List<VipItem> vipItems) {
        this.context = context;
        this.vipItems = vipItems;
    }

    @Override
    public VipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_service_item_layout, parent, false);
        return new VipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VipViewHolder holder, int position) {
        VipItem item = vipItems.get(position);
        // A null or whitespace-only flag counts as empty and hides the view. For example, "  HOT "
        // is shown as "HOT".
        String serviceFlag=item.getServiceFlag()==null?"":item.getServiceFlag().trim();
        holder.serviceFlag.setVisibility(serviceFlag.isEmpty()?View.GONE:View.VISIBLE);
        holder.serviceFlag.setText(serviceFlag);

        //是否展示折扣信息
        String discount=item.getDiscount()==null?"":item.getDiscount().trim();
        // The discount hides or shows the whole top-left container holding the badge, not just the
        // text view.
        holder.linearLeftTop.setVisibility(discount.isEmpty()?View.GONE:View.VISIBLE);
        holder.discount.setDegrees(-45);
        holder.discount.setText(discount);

        holder.serviceType.setText(item.getServiceType());

        //平均价格显示
        String average=item.getAverage()==null?"":item.getAverage().trim();
        holder.average.setVisibility(average.isEmpty()?View.GONE:View.VISIBLE);
        holder.average.setText(average);

        //新活动期间显示折扣价和划线原价
        if(Utils.INSTANCE.isStartNewEvent()) {
            holder.serviceOriginalPrice.setVisibility(View.VISIBLE);
            holder.servicePrice.setText(item.getServiceDiscountPrice());
            holder.serviceOriginalPrice.setText(item.getServicePrice());
            // Strike-through is added to the paint flags the view already has.
            holder.serviceOriginalPrice.setPaintFlags(holder.serviceOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            //如果两个价格是相等的话，就不显示原价了
            if(item.getServiceDiscountPrice().equals(item.getServicePrice())){
                holder.serviceOriginalPrice.setVisibility(View.GONE);
            }
        }else{
            // The strike flag added in the event branch is not cleared here, but the view is
            // hidden.
            holder.serviceOriginalPrice.setVisibility(View.GONE);
            holder.servicePrice.setText(item.getServicePrice());
        }

        // Both branches set the same five properties, so a reused card never keeps the other
        // tier's background or colors.
        if(item.isSuperVip()){
            holder.itemLayout.setBackgroundResource(R.drawable.platinum_service_item_option);
            holder.servicePrice.setTextColor(ContextCompat.getColor(context,R.color.platinum));
            holder.average.setTextColor(ContextCompat.getColor(context,R.color.platinum));
            holder.discount.setTextColor(ContextCompat.getColor(context,R.color.platinum));
            holder.linearLeftTop.setBackgroundResource(R.drawable.ic_platinum_save_bg);
        }else{
            holder.itemLayout.setBackgroundResource(R.drawable.bronze_service_item_option);
            holder.servicePrice.setTextColor(ContextCompat.getColor(context,R.color.dialog_left_btn_color));
            holder.average.setTextColor(ContextCompat.getColor(context,R.color.dialog_left_btn_color));
            holder.discount.setTextColor(ContextCompat.getColor(context,R.color.dialog_left_btn_color));
            holder.linearLeftTop.setBackgroundResource(R.drawable.ic_standard_save_bg);
        }
        // The item is captured at bind time, so the click reports the plan shown on the card now.
        holder.cardServiceItem.setOnClickListener(v -> {
            vipOnclickListener.onVipClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return vipItems.size();
    }

    /**
     * Caches the card's subviews once per holder so that binds do not repeat findViewById lookups.
     */
    static class VipViewHolder extends RecyclerView.ViewHolder {
        MarqueeTextView serviceFlag;
        LeanTextView discount;
        TextView serviceType;
        TextView servicePrice;
        TextView serviceOriginalPrice;
        TextView average;
        FrameLayout itemLayout;
        LinearLayout linearLeftTop;
        CardView cardServiceItem;

        public VipViewHolder(View itemView) {
            super(itemView);
            serviceFlag=itemView.findViewById(R.id.tv_service_item_flag);
            discount=itemView.findViewById(R.id.tv_discount);
            serviceType=itemView.findViewById(R.id.tv_service_type);
            servicePrice=itemView.findViewById(R.id.tv_service_price);
            serviceOriginalPrice=itemView.findViewById(R.id.tv_service_original_price);
            average=itemView.findViewById(R.id.tv_average);
            itemLayout=itemView.findViewById(R.id.frame_item_layout);
            linearLeftTop=itemView.findViewById(R.id.linear_left_top);
            cardServiceItem=itemView.findViewById(R.id.card_service_item);
        }
    }

    public void setVipOnclickListener(VipOnclickListener vipOnclickListener) {
        this.vipOnclickListener = vipOnclickListener;
    }

    /**
     * Callback that receives the VipItem of a tapped card.
     */
    public interface VipOnclickListener{
        void onVipClick(VipItem item);
    }
}
