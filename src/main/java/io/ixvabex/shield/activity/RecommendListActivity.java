/*
 * Sets up the referral list screen's frame: edge-to-edge layout padded for the side and bottom
 * system bars, a toolbar whose back button closes the screen, and a tooltip on that button. This
 * activity's code reads no data itself.
 */
package io.ixvabex.shield.activity;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.ixvabex.shield.R;
import io.ixvabex.shield.base.BaseActivity;

public class RecommendListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_recommend_list);
        View mainContainer = findViewById(R.id.recommend_list_root);
        ViewCompat.setOnApplyWindowInsetsListener(mainContainer, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        setLightStatus();
        Toolbar toolbar = findViewById(R.id.recommend_list_toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });
        // 延迟为返回按钮添加 Tooltip
        toolbar.post(() -> {
            // Posted so the toolbar has laid out its children first; child 1 is treated as the
            // back button and skipped if absent.
            View navButton = toolbar.getChildAt(1);
            if (navButton != null) {
                TooltipCompat.setTooltipText(navButton, "转到上一层级");
            }
        });
    }

}
