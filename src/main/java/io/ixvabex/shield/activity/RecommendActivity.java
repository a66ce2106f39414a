/*
 * Referral screen. It shows the rules text with the user's share ID and a 20% figure in red, and
 * the number of people referred and the reward earned with their numbers enlarged. Buttons share a
 * cached invitation text or open the QR save screen with "autoSave" set. Both text blocks are
 * drawn from the MMKV cache in onCreate and drawn again from a refreshProfile callback, so figures
 * show at once and update after the server reply. The rules link opens a one-button dialog, and
 * the list card opens RecommendListActivity.
 */
package io.ixvabex.shield.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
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
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

public class RecommendActivity extends BaseActivity {

    /**
     * Relative size for the number part of each figure: 2.0 draws it twice as large as the unit
     * text after it.
     */
    private static final float NUMBER_MAGNIFICATION = 2.0f;
    private MMKV mmkv = MMKV.defaultMMKV();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_recommend);
        View mainContainer = findViewById(R.id.recommend_root);
        ViewCompat.setOnApplyWindowInsetsListener(mainContainer, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        setLightStatus();
        Toolbar toolbar = findViewById(R.id.recommend_page_toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });
        // 延迟为返回按钮添加 Tooltip
        toolbar.post(() -> {
            View navButton = toolbar.getChildAt(1);
            if (navButton != null) {
                TooltipCompat.setTooltipText(navButton, "转到上一层级");
            }
        });

        TextView tvActivityRule = findViewById(R.id.tv_activity_rule);
        tvActivityRule.setOnClickListener(v ->{
            ruleDialog();
        });
        // 初始化推荐规则文字
        initRecommendRuleTV();
        Button btnShareUrl = findViewById(R.id.btn_share_by_url);
        btnShareUrl.setOnClickListener(v -> {
            shareByUrlDialog();
        });
        Button btnShareQrCode = findViewById(R.id.btn_share_by_qr_code);

        btnShareQrCode.setOnClickListener(v -> {
            // autoSave makes the QR screen save the image right after generating it, without a
            // second tap.
            Intent intent = new Intent(this, QrLocalSaveActivity.class);
            intent.putExtra("autoSave", true);
            startActivity(intent);
        });
        CardView cardRecommendList = findViewById(R.id.card_recommend_list);
        cardRecommendList.setOnClickListener(v -> {
            Intent intent = new Intent(this, RecommendListActivity.class);
            startActivity(intent);
        });
        initRecommendData();
        // 从服务器刷新数据后更新界面
        Requests.INSTANCE.refreshProfile(this, profileStatus ->{
            // The callback's status is ignored and both blocks are redrawn every time;
            // runOnUiThread keeps the view updates on the main thread whatever thread the callback
            // arrives on.
            RecommendActivity.this.runOnUiThread(()->{
                initRecommendRuleTV();
                initRecommendData();
            });
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.INSTANCE.cleanToast(this);
    }

    /**
     * 初始化推荐规则文字显示
     */
    private void initRecommendRuleTV(){
        TextView tvRules = findViewById(R.id.tv_recommend_rules);
        String referrer = Utils.INSTANCE.getReferrerShareId();
        String referrerText = "(" + referrer + ")";
        String percentText = "20%";

        // The share ID is wrapped in brackets before formatting, so the bracketed text is what
        // gets searched for and colored.
        String rulesText = getString(R.string.recommend_tv_rule, referrerText, percentText);

        SpannableString spannableString = new SpannableString(rulesText);

        // indexOf returns the first match, so if the template already holds the same text earlier,
        // that earlier copy is colored. Example: ID AB12 gives "(AB12)", six characters, so the
        // span runs from its start to start + 6. The end is computed even for -1 but used only
        // when a match exists.
        int referrerStart = rulesText.indexOf(referrerText);
        int referrerEnd = referrerStart + referrerText.length();

        int percentStart = rulesText.indexOf(percentText);
        int percentEnd = percentStart + percentText.length();

        if (referrerStart != -1) {
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.RED),
                    referrerStart,
                    referrerEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        if (percentStart != -1) {
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.RED),
                    percentStart,
                    percentEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        tvRules.setText(spannableString);
    }

    /**
     * 初始化推荐数据
     */
    private void initRecommendData(){
        // Both figures are cached as strings with "0" as default, so before any refresh the screen
        // shows 0 people and 0 hours.
        String recommendSum = mmkv.decodeString("recommend_sum", "0");
        String recommendRewards = mmkv.decodeString("recommend_hours", "0");
        TextView tvRecommendedNumber = findViewById(R.id.tv_recommended_number);
        String text = getString(R.string.recommend_refer_people);
        String recommendedNumber_text = recommendSum + text;
        // Only the leading count is enlarged: "15" followed by the label gives a span over
        // characters 0 to 2.
        int recommendSumTextNum = recommendSum.length();
        SpannableString spannable = new SpannableString(recommendedNumber_text);
        spannable.setSpan(
                new RelativeSizeSpan(NUMBER_MAGNIFICATION),
                0,
                recommendSumTextNum,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        tvRecommendedNumber.setText(spannable);
        TextView tvGivenDays = findViewById(R.id.tv_given_days);
        String timeUnit = getString(R.string.time_unit_hour);
        String finalRewardsText = recommendRewards;
        int length;

        try {
            int rewardsInHours = Integer.parseInt(recommendRewards);
            // 如果奖励小时数大于3天，则转换为天数
            if (rewardsInHours > 72) {
                timeUnit = getString(R.string.time_unit_day);
                finalRewardsText = String.valueOf(rewardsInHours / 24);
            }
            // 拼接字符串和计算长度
            String recommend_rewards_text = finalRewardsText + timeUnit;
            length = finalRewardsText.length(); // 数字长度

            // 创建 SpannableString
            SpannableString rewardsSpan = new SpannableString(recommend_rewards_text);

            // 设置字号倍率
            rewardsSpan.setSpan(
                    new RelativeSizeSpan(NUMBER_MAGNIFICATION),
                    0,
                    length, // 结束位置是数字/天数部分的长度
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // 应用到 TextView
            tvGivenDays.setText(rewardsSpan);

        } catch (NumberFormatException e) {
            // 如果 recommendRewards 不是数字，直接处理
            String hours_text = recommendRewards + getString(R.string.time_unit_hour); // 简化处理，只显示小时
            // A value that is not an integer, such as "1.5", is shown as-is with the hour unit and
            // enlarged in full.
            length = recommendRewards.length(); // 原始奖励值的长度

            SpannableString rewardsSpan = new SpannableString(hours_text);

            // 对非数字文本也应用放大
            rewardsSpan.setSpan(
                    new RelativeSizeSpan(NUMBER_MAGNIFICATION),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            tvGivenDays.setText(rewardsSpan);
        }
    }

    /**
     * Uses the single-button form of showDialog; the button only dismisses it.
     */
    private void ruleDialog(){
        String desc = getString(R.string.dialog_content_rule_desc);

        Utils.INSTANCE.showDialog(
                this,
                getString(R.string.recommend_tv_activity_rule),
                desc,
                "知道了",
                view -> {}
        );

    }


    private void shareByUrlDialog() {
        // With nothing cached, the default is the literal word "null", which the dialog would then
        // show, copy and share.
        String recommendText = mmkv.decodeString("recommend_text", "null");
        Utils.INSTANCE.showDialog(
                this,
                getString(R.string.dialog_recommend_title),
                recommendText,
                getString(R.string.dialog_btn_copy_recommend_Text),
                getString(R.string.recommend_btn_share_right_now),
                view ->{
                    // Copies the same text the dialog displays, then confirms with a toast.
                    Utils.INSTANCE.copyToClipboard(this, recommendText);
                    Utils.INSTANCE.showCustomToast(this, getString(R.string.toast_copy_text_success), 3000L);
                },
                view -> {
                    // A plain-text share through the system chooser, so the user picks the target
                    // app each time.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, recommendText);
                    startActivity(Intent.createChooser(intent, "分享到"));
                }
        );
    }

}
