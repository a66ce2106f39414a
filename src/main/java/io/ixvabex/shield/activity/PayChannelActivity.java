/*
 * Lets a signed-in user pick a payment channel for the plan passed in by the Intent, place an
 * order and then confirm its result. onCreate reads the plan extras, fills the header, builds a
 * two-row channel list whose clicks set the type field, and wires the pay button. pay() sends
 * itemIndex and type to Requests.payOrder, stores the returned order number and opens the payment
 * URL. queryOrder() then shows a dialog whose confirm button checks that order number with
 * Requests.getOrderResult, so type and orderNumber are the state these steps share and pay() must
 * succeed before a check can use orderNumber.
 */
package io.ixvabex.shield.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.ixvabex.shield.R;
import io.ixvabex.shield.adapter.PayChannelAdapter;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.bean.PayChannel;
import io.ixvabex.shield.ui.ProgressDialogFragment;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.PaymentSuccessEvent;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PayChannelActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private PayChannelAdapter adapter;
    private List<PayChannel> payChannelList;
    /**
     * Must equal one of the strings pay() compares against; the default matches row 0 of the list
     * built in initPayChannelList, so a user who never taps a row pays with that channel.
     */
    private String type = "支付宝"; // 默认支付宝
    private TextView textPayType, textPayPrice;
    private boolean isSuperVip;
    /**
     * Set only by a successful pay() response and read by queryOrder(); it stays null until then.
     */
    private String orderNumber = null;
    private int itemIndex; // 套餐类型
    private String payPrice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pay_channel);
        // Pads the root by the system bar insets on the left, right and bottom only; the top is
        // kept at zero under the edge-to-edge layout.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pay_channel_order_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        setLightStatus();

        Toolbar toolBar = findViewById(R.id.tool_bar_pay_channels);
        toolBar.setNavigationOnClickListener(view -> {
            finish();
        });
        // Posted so it runs after the toolbar has added its child views; the child at index 1 may
        // still be missing, hence the null check.
        toolBar.post(() -> {
            View view = toolBar.getChildAt(1);
            if (view != null) {
                TooltipCompat.setTooltipText(view, "转到上一层级");
            }
        });

        textPayType = findViewById(R.id.text_pay_type);
        textPayPrice = findViewById(R.id.text_pay_price);
        recyclerView = findViewById(R.id.recycler_pay_channel_list);

        // 从 Intent 中获取传递的参数
        isSuperVip = getIntent().getBooleanExtra("isSuperVip", true);
        payPrice = getIntent().getStringExtra("PayPrice");
        // Becomes -1 when the extra is missing and is passed to payOrder unchanged.
        itemIndex = getIntent().getIntExtra("itemIndex", -1);

        // 设置套餐类型和价格
        textPayPrice.setText(payPrice);
        // isSuperVip defaults to true when the Intent lacks the extra, so this branch is taken
        // unless the caller passes false; PayType is appended after the level name.
        if (isSuperVip) {
            textPayPrice.setTextColor(ContextCompat.getColor(this, R.color.platinum));
            textPayType.setText(getString(R.string.user_lvl_platinum) + "-" + getIntent().getStringExtra("PayType"));
        } else {
            textPayPrice.setTextColor(ContextCompat.getColor(this, R.color.dialog_left_btn_color));
            textPayType.setText(getString(R.string.user_lvl_standard) + "-" + getIntent().getStringExtra("PayType"));
        }

        // 设置支付通道列表
        initPayChannelList();

        // 设置 SwipeRefreshLayout 的刷新监听器
        SwipeRefreshLayout swiperefresh = findViewById(R.id.swipe_refresh_channel);
        // The refresh only stops the spinner after one second; the channel list is not rebuilt.
        swiperefresh.setOnRefreshListener(() -> {
            new Handler().postDelayed(() -> {
                swiperefresh.setRefreshing(false); // 完成刷新动画
            }, 1000); // 1秒后完成刷新
        });

        // 绑定付款按钮
        Button btnConfirmPay = findViewById(R.id.btn_confirm_pay);
        btnConfirmPay.setOnClickListener(v -> {
            // Without a login the dialog's button opens UserLoginActivity with action "pay" and no
            // order is placed. Otherwise the progress dialog is shown before pay() so that
            // hideProgressDialog in its callback has something to dismiss.
            if (!Utils.INSTANCE.getLoginStatus()) {
                Utils.INSTANCE.showDialog(this, "提示", "请先登录账号后再购买，以免丢失账户！",
                        "登录", view -> {
                            Intent intent = new Intent(this, UserLoginActivity.class);
                            intent.putExtra("action", "pay");
                            startActivity(intent);
                        });
                return;
            }
            showProgressDialog();
            pay();
        });

        TextView textCsConnect = findViewById(R.id.tv_pay_tip_cs_connect);
        // The tip text becomes clickable and opens the online support screen through openOnline.
        setupPayText(textCsConnect, R.string.any_question_connect, R.string.menu_cs_intercom, R.color.home_bottom_bg, this::openOnline);

    }

    /**
     * Places the order for itemIndex through the chosen type and handles the JSON reply, e.g.
     * {"ec":0,"d":{"pay_url":"…","order_number":"…"}}. An ec other than 0 (a missing one becomes
     * -1) shows em, else msg, else "error" in payErrorTip. A missing d, pay_url or order_number
     * throws, and the exception message is shown instead. The progress dialog is hidden on every
     * path through the callback.
     */
    private void pay() {
        Requests.INSTANCE.payOrder(this, itemIndex, type, response -> {
            OgLog.d("下单接口请求结果: " + response);
            try {
                JSONObject result = new JSONObject(response);
                int errorCode = result.optInt("ec", -1);
                String payErrorMessage = result.optString("em", result.optString("msg", "error"));
                if (errorCode == 0) {
                    JSONObject d = result.getJSONObject("d");
                    String orderUrl = d.getString("pay_url");
                    orderNumber = d.getString("order_number"); // 保存订单号，在查询接口使用

                    // Both strings are accepted because the list click sets "微信" while the row
                    // label is "微信支付"; a type matching neither opens nothing but still reaches
                    // queryOrder.
                    if (type.equals("微信") || type.equals("微信支付")) {
                        Utils.INSTANCE.openUri(this, orderUrl);
                    } else if (type.equals("支付宝")) {
                        // 优先走支付宝并走 callback 返回，未安装再直接打开 orderUrl
                        if (!isAppInstalled("com.eg.android.AlipayGphone")) {
                            Utils.INSTANCE.openUri(this, orderUrl);
                        } else {
                            // With the app installed, pay_url is URL-encoded into a launch link
                            // for that app, and the encoded callback scheme is repeated as
                            // backURL, backSCAppScheme and return_url. Any exception here falls
                            // back to opening pay_url directly.
                            try {
                                String encodedReturn = URLEncoder.encode("ogpay://callback", "UTF-8");
                                String alipayStartUrl =
                                        "alipays://platformapi/startapp?appId=20000067" +
                                                "&url=" + URLEncoder.encode(orderUrl, "UTF-8") +
                                                "&backURL=" + encodedReturn +
                                                "&backSCAppScheme=" + encodedReturn +
                                                "&return_url=" + encodedReturn;
                                Utils.INSTANCE.openUri(this, alipayStartUrl);
                            } catch (Exception ignore) {
                                // 兜底：如 URI 编码或跳转失败，仍尝试直接打开原始订单链接
                                Utils.INSTANCE.openUri(this, orderUrl);
                            }
                        }
                    }
                    // Shown right after the payment page is opened so the user can report payment
                    // when they come back; it relies on the orderNumber set above.
                    queryOrder();
                } else {
                    payErrorTip(payErrorMessage);
                }
                hideProgressDialog();
            } catch (Exception e) {
                OgLog.d("下单接口解析报错: " + e.getMessage());
                hideProgressDialog();
                payErrorTip(e.getMessage());
            }
        });
    }

    /**
     * In the confirm dialog the "未支付" callback is empty and "已支付" queries orderNumber, and each
     * tap sends a new query. order_status 2 posts PaymentSuccessEvent and offers a return to
     * HomeShellActivity. Status 1 posts the same event and shows the delay notice with the same
     * return option. Any other status shows nothing, and parse errors are only logged.
     */
    private void queryOrder() {
        Utils.INSTANCE.showDialog(PayChannelActivity.this, "支付订单",
                "请完成支付；\n如果未跳转支付请联系客服；",
                "未支付", "已支付", view -> {
                },
                view -> {
                    Requests.INSTANCE.getOrderResult(this, orderNumber, orderResult -> {
                        try {
                            JSONObject result = new JSONObject(orderResult);
                            JSONObject d = result.getJSONObject("d");
                            int orderStatus = d.getInt("order_status");
                            if (orderStatus == 2) {
                                EventBus.getDefault().post(new PaymentSuccessEvent());
                                Utils.INSTANCE.showDialog(PayChannelActivity.this, "购买成功",
                                        "您购买的会员已到账，快去享受自由的互联网吧！",
                                        "知道了", view1 -> {
                                            Intent intent = new Intent(this, HomeShellActivity.class);
                                            // CLEAR_TOP with SINGLE_TOP reuses a HomeShellActivity
                                            // already in the task and finishes the activities
                                            // above it, including this one, instead of stacking a
                                            // new home screen.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                        });
                            } else if (orderStatus == 1) {
                                EventBus.getDefault().post(new PaymentSuccessEvent());
                                Utils.INSTANCE.showDialog(PayChannelActivity.this, "正在查询",
                                        "购买后到账可能存在1-2分钟的延迟；\n请等待1分钟返回主页或重启APP\n如果支付遇到问题请联系在线客服；",
                                        "返回主页", "等待", view1 -> {
                                            Intent intent = new Intent(this, HomeShellActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                        }, view1 -> {
                                        });
                            }
                        } catch (Exception e) {
                            OgLog.d("查询订单报错: " + e.getMessage());
                        }
                    });
                });
    }

    /**
     * Error dialog used both for a non-zero ec and for a parse exception; its second button opens
     * online support.
     */
    private void payErrorTip(String payErrorMessage) {
        Utils.INSTANCE.showDialog(PayChannelActivity.this, "支付异常",
                payErrorMessage,
                "取消", "联系客服", view -> {
                },
                view -> {
                    openOnline();
                });
    }

    /**
     * 初始化支付通道列表
     */
    private void initPayChannelList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        payChannelList = new ArrayList<>();
        // Row order must agree with the position checks in the click listener below: 0 is the
        // first channel and 1 the second.
        payChannelList.add(new PayChannel("支付宝", R.drawable.pay_alipay_icon, isSuperVip));
        payChannelList.add(new PayChannel("微信支付", R.drawable.icon_wx_pay, isSuperVip));

        adapter = new PayChannelAdapter(payChannelList);
        // Only records the choice in type; positions other than 0 and 1 leave it unchanged.
        adapter.setOnItemClickListener(position -> {
            // 当点击了支付宝
            if (position == 0) {
                type = "支付宝";
            } else if (position == 1) { // 当点击了微信
                type = "微信";
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void openOnline() {
        Intent intent = new Intent(this, OnlineActivity.class);
        startActivity(intent);
    }

    /**
     * Shows resTextId formatted with a fixed argument, then highlightResId in resColor, and makes the
     * whole view run action on click. For example, a 10-char prefix and a 4-char suffix colour
     * chars 10 to 14.
     */
    private void setupPayText(TextView textView, int resTextId, int highlightResId, int resColor, Runnable action) {
        // 获取字符串资源
        String textQQ = getString(resTextId, "100000000");
        String highlight = getString(highlightResId);
        // 创建 SpannableString
        SpannableString spannable = new SpannableString(textQQ + highlight);

        // 计算要改变颜色的开始和结束位置
        int start = textQQ.length();
        int end = start + highlight.length();

        // 设置颜色
        int color = ContextCompat.getColor(this, resColor);
        // start is the prefix length, so the span covers exactly the appended highlight;
        // EXCLUSIVE_EXCLUSIVE keeps it from growing when text is inserted at its edges.
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置到 TextView
        textView.setText(spannable);
        textView.setOnClickListener(v -> action.run());
    }

    private void showProgressDialog() {
        // Added under the tag "ProgressDialog", which hideProgressDialog looks up to dismiss it.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.show(getSupportFragmentManager(), "ProgressDialog");
    }

    private void hideProgressDialog() {
        // Null when nothing was shown under the tag, so calling this without an earlier show does
        // nothing.
        ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialog");
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    // 函数：检查是否安装了应用
    private boolean isAppInstalled(String packageName) {
        // getApplicationInfo throws for a package it cannot find; every exception is read as not
        // installed.
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
