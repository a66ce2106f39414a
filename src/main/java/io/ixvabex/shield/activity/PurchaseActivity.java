/*
 * Shows the VIP items cached as a JSON array in a two-column grid, and opens the payment-channel
 * screen with the tapped item's details. onCreate wires the insets, toolbar, two tier-explanation
 * dialogs and a support link. It then builds the grid from the cache at once and passes the same
 * builder to Requests.getVipList as its callback, so the grid can be rebuilt later. Item data and
 * the event message come only from the default MMKV store.
 */
package io.ixvabex.shield.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.adapter.VipAdapter;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.bean.VipItem;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity implements VipAdapter.VipOnclickListener {
    private VipAdapter adapter;
    private RecyclerView recyclerPurchaseList;
    /**
     * Default MMKV store; the item list and event message are read from here, not from request
     * results.
     */
    private MMKV mmkv = MMKV.defaultMMKV();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_purchase);
        setLightStatus();

        View mainContainer = findViewById(R.id.cl_plan_b_layout);
        ViewCompat.setOnApplyWindowInsetsListener(mainContainer, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Top padding stays zero so the layout draws under the status bar, while the side and
            // bottom bars still push content inward.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        Toolbar toolbar = findViewById(R.id.toolbar_purchase);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });
        // 延迟为返回按钮添加 Tooltip
        toolbar.post(() -> {
            // Posted so it runs after the toolbar has laid out its children; child 1 is taken as
            // the back button, and the null check skips the tooltip when that child is absent.
            View navButton = toolbar.getChildAt(1);
            if (navButton != null) {
                TooltipCompat.setTooltipText(navButton, "转到上一层级");
            }
        });

        recyclerPurchaseList = findViewById(R.id.recycler_purchase_list);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerPurchaseList.setLayoutManager(layoutManager);

        LinearLayout linearPlatinumDialog = findViewById(R.id.linear_platinum_dialog);
        // Both tier rows open the same two-button dialog with different texts; the detail button
        // opens the help page and the other only closes the dialog.
        linearPlatinumDialog.setOnClickListener(v ->
                Utils.INSTANCE.showDialog(
                        this,
                        getString(R.string.user_lvl_platinum),
                        getString(R.string.dailog_desc_platinum_detail),
                        getString(R.string.dialog_btn_detail),
                        getString(R.string.dialog_btn_got),
                        view -> {
                            Utils.INSTANCE.openHelpUrl(this);
                        },
                        view -> {}
                ));

        LinearLayout linearStandardDialog = findViewById(R.id.linear_standard_dialog);
        linearStandardDialog.setOnClickListener(v ->
                Utils.INSTANCE.showDialog(
                        this,
                        getString(R.string.user_lvl_standard),
                        getString(R.string.dialog_desc_standard_detail),
                        getString(R.string.dialog_btn_detail),
                        getString(R.string.dialog_btn_got),
                        view -> {
                            Utils.INSTANCE.openHelpUrl(this);
                        },
                        view -> {}
                ));

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_purchase_list);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Pull-to-refresh reloads nothing here; it only clears the spinner one second later.
            new Handler().postDelayed(() -> {
                swipeRefreshLayout.setRefreshing(false);
            }, 1000);
        });

        // The support line is a message followed by a colored link text; a tap anywhere on it
        // opens the in-app online support screen.
        setupPayText(
                findViewById(R.id.tv_services_conn_cs),
                R.string.any_question_connect,
                R.string.menu_cs_intercom,
                R.color.home_bottom_bg,
                this::openOnline
        );
        // Builds the grid from what is already cached so it shows before the request returns;
        // initVipList is then the callback that rebuilds it.
        initVipList();
        Requests.INSTANCE.getVipList(this, this::initVipList);
        initNewEvent();

    }

    /**
     * 显示新活动信息
     */
    private void initNewEvent(){
        CardView purchaseTopEventLayout = findViewById(R.id.purchase_top_event_layout);
        TextView purchaseEventTV = findViewById(R.id.purchase_event_tv);
        // The message is read before the check but only shown when Utils reports an event is
        // running; otherwise the whole card is hidden.
        String tv_event_desc = mmkv.decodeString("new_event_message");
        if (Utils.INSTANCE.isStartNewEvent()){
            purchaseTopEventLayout.setVisibility(View.VISIBLE);
            purchaseEventTV.setText(tv_event_desc);
        }else {
            purchaseTopEventLayout.setVisibility(View.GONE);
        }



    }

    private void openUrlForIntent(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    private void openOnline(){
        Intent intent = new Intent(this, OnlineActivity.class);
        startActivity(intent);
    }
    /**
     * Parses the cached "vip_list" array into VipItem objects and installs a new adapter on every
     * run. If nothing is cached or the text is not a JSON array, the catch logs it and the grid is
     * empty.
     */
    private void initVipList() {
        List<VipItem> vipItemList = new ArrayList<>();

        try {
            String vipListJsonString = mmkv.decodeString("vip_list");
            JSONArray vipArray = new JSONArray(vipListJsonString);
            for (int i = 0; i < vipArray.length(); i++) {
                JSONObject vipObject = vipArray.getJSONObject(i);
                int itemIndex;
                String serviceFlag;
                String discount;
                String serviceType;
                String servicePrice;
                String usdtCurPrice;
                String average;
                boolean superVip;

                // getInt, getString and getBoolean throw on a missing key or wrong type instead of
                // defaulting, so the grid keeps only the entries parsed before the failing one.
                itemIndex = vipObject.getInt("itemIndex");
                serviceFlag = vipObject.getString("serviceFlag");
                discount = vipObject.getString("discount");
                serviceType = vipObject.getString("serviceType");
                servicePrice = vipObject.getString("servicePrice");
                usdtCurPrice = vipObject.getString("usdtCurPrice");
                average = vipObject.getString("average");
                superVip = vipObject.getBoolean("isSuperVip");

                // 注意：参数顺序必须与VipItem构造函数定义的顺序完全一致
                VipItem vip = new VipItem(itemIndex, serviceFlag, discount, serviceType, servicePrice, usdtCurPrice, average, superVip);

                vipItemList.add(vip);
            }


        } catch (Exception e) {
            OgLog.d("会员列表报错: " + e.getMessage());

        }

        // A fresh adapter replaces the old one on each rebuild, so the click listener is set
        // again; taps arrive in onVipClick.
        adapter = new VipAdapter(this, vipItemList);
        adapter.setVipOnclickListener(this);
        recyclerPurchaseList.setAdapter(adapter);

    }


    /**
     * Passes the tapped item's index, service type, price and super flag to PayChannelActivity as
     * extras under these exact keys.
     */
    @Override
    public void onVipClick(VipItem vipItem) {
        Intent intent = new Intent(this, PayChannelActivity.class);
        intent.putExtra("itemIndex", vipItem.getItemIndex());
        intent.putExtra("PayType", vipItem.getServiceType());
        intent.putExtra("PayPrice", vipItem.getServicePrice());
        intent.putExtra("isSuperVip", vipItem.isSuperVip());
        startActivity(intent);
    }

    /**
     * Formats resId with a fixed argument, appends the highlightResId text and colors only the
     * appended part. For a 20-character message and a 4-character link the span covers 20 to 24.
     * Tapping any part of the TextView runs action.
     */
    private void setupPayText(TextView textView, int resId, int highlightResId, int colorResId, Runnable action){
        String message = getString(resId, "123456789");
        String highlightText = getString(highlightResId);
        SpannableString spannable = new SpannableString(message + highlightText);
        int highlightStart = message.length();
        int highlightEnd = highlightStart + highlightText.length();
        spannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, colorResId)),
                highlightStart,
                highlightEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        textView.setText(spannable);
        textView.setOnClickListener(view ->{
            action.run();
        });
    }
}
