/*
 * Entry screen offering login or registration. Both buttons open UserLoginActivity and differ only
 * in the action extra, "login" or "register", while the toolbar's navigation closes this screen.
 */
package io.ixvabex.shield.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.ixvabex.shield.R;
import io.ixvabex.shield.base.BaseActivity;

public class PreLoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pre_login);
        // Pads the root by the system bar insets on the sides and bottom, with no top padding
        // under the edge-to-edge layout.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.per_login_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        setLightStatus();

        Toolbar toolBar = findViewById(R.id.pre_login_toolbar);
        toolBar.setNavigationOnClickListener(view -> {
            finish();
        });
        toolBar.post(() -> {
            View view = toolBar.getChildAt(1);
            if (view != null) {
                TooltipCompat.setTooltipText(view,  "转到上一层级");
            }
        });

        Button preLoginToLogin = findViewById(R.id.pre_login_btn_login);
        // This screen stays in the back stack, because it does not finish after starting
        // UserLoginActivity.
        preLoginToLogin.setOnClickListener(view -> {
            Intent intent = new Intent(this, UserLoginActivity.class);
            intent.putExtra("action", "login");
            startActivity(intent);
        });

        Button preLoginToRegister = findViewById(R.id.pre_login_btn_register);
        preLoginToRegister.setOnClickListener(view -> {
            Intent intent = new Intent(this, UserLoginActivity.class);
            intent.putExtra("action", "register");
            startActivity(intent);
        });
    }
}
