/*
 * Shows the free-trial claim screen. onCreate wires the views, loads two counters from MMKV into
 * labels with enlarged numbers, and shows the cooldown state kept by CountdownManager. Tapping the
 * card calls getFreeTrial. While the cooldown runs it shows a dialog instead; otherwise it sends
 * the request, and on a 1000 response code it restarts the cooldown. A Handler runnable redraws
 * the label every second while the activity is resumed: onResume starts it, onPause and onDestroy
 * remove it, and countdownRunnable is the reference used to remove it.
 */
package io.ixvabex.shield.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.ui.FreeTrialDialog;
import io.ixvabex.shield.util.CountdownManager;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.json.JSONObject;

public class UserFreeTrialActivity extends BaseActivity {

    /**
     * Created while the activity is constructed on the main thread, so the countdown runnable also
     * runs there and may update views.
     */
    private Handler handler = new Handler();
    private Runnable countdownRunnable;

    private LinearLayout llCardContent;
    private ProgressBar progressState;
    private TextView tvFreeState;
    private TextView tvMembershipNumber;
    private TextView tvMembershipTime;

    private CountdownManager countdownManager;
    /**
     * Default MMKV instance, read only by initFreeTrialData.
     */
    private MMKV mmkv = MMKV.defaultMMKV();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_user_free_trial);
        // 设置 WindowInsets 监听器，处理导航栏的适配
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.user_free_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // 只适配导航栏（底部）
            v.setPadding(
                    systemBars.left,
                    0,
                    systemBars.right,
                    systemBars.bottom // 仅导航栏
            );
            return insets;
        });

        setLightStatus();

        // 获取布局中定义的 Toolbar 实例
        Toolbar toolbar = findViewById(R.id.toolbar_free_trial_page);
        // 设置返回按钮的点击事件
        toolbar.setNavigationOnClickListener(v -> finish());
        // Posted so that the toolbar's children exist after layout before child index 1 is read. A
        // null child just means no tooltip is set.
        toolbar.post(() -> {
            // 获取 Navigation 按钮
            View navButton = toolbar.getChildAt(1);
            if (navButton != null) {
                // 设置长按提示
                TooltipCompat.setTooltipText(navButton, "转到上一层级");
            }
        });

        // CountdownManager must exist before the updateCountdownUI call below, which queries it on
        // every call.
        countdownManager = new CountdownManager(this);
        llCardContent = findViewById(R.id.ll_card_content);
        progressState = findViewById(R.id.progress_bar_state);
        tvFreeState = findViewById(R.id.tv_free_trial_state);
        tvMembershipNumber = findViewById(R.id.tv_membership_number);
        tvMembershipTime = findViewById(R.id.tv_membership_time);

        CardView cardView = findViewById(R.id.card_btn_get_free_trial);
        cardView.setOnClickListener(v -> getFreeTrial());

        // 初始化倒计时UI
        updateCountdownUI();
        initFreeTrialData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 页面恢复时重新开始倒计时
        updateCountdownUI();
        startCountdownTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 页面暂停时停止倒计时
        stopCountdownTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountdownTimer();
        Utils.INSTANCE.cleanToast(this);
    }

    @SuppressLint("SetTextI18n")
    private void getFreeTrial() {
        // While the cooldown is still running, show the cooldown dialog and send no request.
        if (!countdownManager.isCountdownFinished()) {
            stateDialog(getString(R.string.free_trial_dialog_title), getString(R.string.free_trial_dialog_body));
            return;
        }

        progressState.setVisibility(View.VISIBLE);
        tvFreeState.setText(getString(R.string.free_trial_btn_delivering));
        // The callback parses result as JSON. A parse failure or a missing code or msg field lands
        // in the catch, which redraws the label so the delivering text does not stay on screen.
        Requests.INSTANCE.freeTrial(this, result -> {
            try {
                progressState.setVisibility(View.GONE);
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                String msg = jsonObject.getString("msg");
                if (code == 1000) {
                    // The payload is read from data_plain if present, otherwise from d. A missing
                    // payload becomes an empty object, so claimHours falls back to 0.
                    JSONObject dataPlain = jsonObject.has("data_plain")
                            ? jsonObject.getJSONObject("data_plain")
                            : jsonObject.optJSONObject("d");
                    if (dataPlain == null) {
                        dataPlain = new JSONObject();
                    }
                    int claimHours = dataPlain.optInt("claim_hours", 0);
                    // A positive claim_hours shows the success dialog, whose button finishes the
                    // activity. Zero or a missing value shows the error dialog instead. The
                    // cooldown below starts in both cases.
                    if (claimHours > 0) {
                        Utils.INSTANCE.showDialog(this, "免费会员派送成功", "免费会员已到账，快去享受自由的互联网吧!", "马上试试", view -> finish());
                    } else {
                        stateDialog(getString(R.string.free_trial_error_dialog_title), getString(R.string.free_trial_error_dialog_body));
                    }
                    // 领取成功后手动开始倒计时
                    countdownManager.startCountdown();
                    updateCountdownUI();
                    startCountdownTimer();
                } else {
                    // For other codes, one specific server message reuses the cooldown dialog, and
                    // any other message is shown as a 3-second toast.
                    if (msg.equals("领取冷却中")) {
                        stateDialog(getString(R.string.free_trial_dialog_title), getString(R.string.free_trial_dialog_body));
                    } else {
                        Utils.INSTANCE.showCustomToast(this, msg, 3000L);
                    }
                }
            } catch (Exception e) {
                updateCountdownUI();
                OgLog.d("领会员报错: " + e.getMessage());
            }
        });
    }

    /**
     * Once the cooldown is over, enables the card content and shows the try-luck text. Otherwise
     * it disables the content and inserts formatRemainingTime into the next-start string.
     */
    private void updateCountdownUI() {
        if (countdownManager.isCountdownFinished()) {
            llCardContent.setEnabled(true);
            tvFreeState.setText(getString(R.string.free_trial_btn_try_luck));
        } else {
            llCardContent.setEnabled(false);
            @SuppressLint("StringFormatInvalid")
            String countTime = getString(R.string.free_trial_btn_next_start, countdownManager.formatRemainingTime());
            tvFreeState.setText(countTime);
        }
    }

    /**
     * Removing the previous runnable first keeps at most one ticking chain. Calls from both
     * onResume and the claim callback therefore do not double the update rate. Nothing is posted
     * if the cooldown has already finished.
     */
    private void startCountdownTimer() {
        // 停止可能已经存在的定时器
        stopCountdownTimer();

        if (!countdownManager.isCountdownFinished()) {
            countdownRunnable = new Runnable() {
                @Override
                public void run() {
                    updateCountdownUI();
                    // Reposting itself keeps the chain ticking every 1000 ms until
                    // stopCountdownTimer removes it.
                    handler.postDelayed(this, 1000); // 每秒更新
                }
            };
            handler.post(countdownRunnable);
        }
    }

    private void stopCountdownTimer() {
        if (countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }
    }

    /**
     * Builds a three-button dialog that the back key and outside touches cannot cancel. The top
     * button opens RecommendActivity, the centre button opens PurchaseActivity, and the bottom
     * button's listener does nothing here.
     */
    private void stateDialog(String title, String content) {
        FreeTrialDialog dialog = new FreeTrialDialog(this, R.style.CustomAlertDialogBackground);
        dialog.setTitle(title);
        dialog.setContent(content);
        dialog.setTopButtonText(getString(R.string.free_trial_error_dialog_btn_first));
        dialog.setCenterButtonText(getString(R.string.free_trial_error_dialog_btn_second));
        dialog.setBottomButtonText(getString(R.string.free_trial_error_dialog_btn_third));
        dialog.setTopButtonClickListener(v -> startActivity(new Intent(UserFreeTrialActivity.this, RecommendActivity.class)));
        dialog.setCenterButtonClickListener(v -> startActivity(new Intent(UserFreeTrialActivity.this, PurchaseActivity.class)));
        dialog.setBottomButtonClickListener(v -> {
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showDialog();
    }

    /**
     * MMKV decodeInt returns 0 for a missing key, and the labels then show 0. Each span covers
     * only the digits of the number: for 25 the span is 0 to 2, so "25" is doubled in size and the
     * unit suffix keeps its normal size.
     */
    private void initFreeTrialData() {
        int number = mmkv.decodeInt("free_trial_number");
        int time = mmkv.decodeInt("free_trial_timer");

        @SuppressLint("DefaultLocale") SpannableString ssNumber = new SpannableString(number + "人");
        ssNumber.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(number).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvMembershipNumber.setText(ssNumber);

        @SuppressLint("DefaultLocale") SpannableString ssTime = new SpannableString(time + "小时");
        ssTime.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(time).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvMembershipTime.setText(ssTime);
    }
}
