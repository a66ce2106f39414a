/*
 * Account settings screen that routes to password change, logout and account deletion. The
 * device_number value, read once from MMKV in onCreate, gates deletion. At 2, the delete entry is
 * drawn greyed out and opens a blocking dialog. Otherwise it opens AccountDeleteActivity. Logout
 * asks for confirmation, calls Requests.logOut, and on success stops the service, restarts the web
 * socket and returns to HomeShellActivity before finishing.
 */
package io.ixvabex.shield.activity.accountmanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.activity.HomeShellActivity;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.handler.PostCallback;
import io.ixvabex.shield.handler.V2RayServiceManager;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.json.JSONObject;

public class AccountSettingActivity extends BaseActivity {
    /**
     * Set at construction, so MMKV must already be initialised before this activity is created.
     */
    private MMKV mmkv = MMKV.defaultMMKV();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启用 Edge-to-Edge 特性
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_account_setting);

        // 边衬区域的处理
        View rootLayout = findViewById(R.id.account_setting_root);
        // Pads the left, right and bottom by the system bar insets, leaves the top at zero, and
        // returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // 在 root layout 中处理边衬区域，左、右、下区域
            int leftPadding = systemBarsInsets.left;
            int rightPadding = systemBarsInsets.right;
            int topPadding = 0; // 顶部不设 padding
            int bottomPadding = systemBarsInsets.bottom;

            v.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            return insets;
        });

        setLightStatus();

        Toolbar toolbar = findViewById(R.id.toolbar_account_setting);
        toolbar.setNavigationOnClickListener(view -> finish());
        // Posted, so the toolbar has built its children first. The child at index 1 is taken as
        // the navigation button, and the tooltip is skipped if there is no such child.
        toolbar.post(() -> {
            View navigationView = toolbar.getChildAt(1);
            if (navigationView != null) {
                TooltipCompat.setTooltipText(navigationView, "转到上一层级");
            }
        });

        FrameLayout frameUpdatePassword = findViewById(R.id.frame_update_password);
        frameUpdatePassword.setOnClickListener(view -> startActivity(new Intent(this,UpdatePasswordActivity.class)));

        FrameLayout frameLogoutAccount = findViewById(R.id.frame_logout_account);
        frameLogoutAccount.setOnClickListener(view -> logout());

        // decodeInt yields 0 for a missing key, so deletion is allowed unless 2 was stored. The
        // value is captured once, so a change made while this screen is open is not seen.
        int deviceNumber = mmkv.decodeInt("device_number");
        FrameLayout frameAnnulAccount = findViewById(R.id.frame_delete_account);
        frameAnnulAccount.setOnClickListener(view -> {
            if (deviceNumber == 2) {
                //无法注销
                Utils.INSTANCE.showDialog(this, "无法注销",getString(R.string.delete_account_disable_dialog_body), "知道了", "去移除", (l) -> {}, (l) -> {
                    finish();
                });
            } else{
                startActivity(new Intent(this,AccountDeleteActivity.class));
            }
        });

        TextView tvDeleteAccount = findViewById(R.id.tv_delete_account);
        TextView tvAccountDeleteTip = findViewById(R.id.tv_account_delete_tip);
        ImageView imgDeleteAccount = findViewById(R.id.img_delete_account);
        // Uses the same test as the click handler, so the greyed look matches the blocked
        // behaviour.
        if (deviceNumber == 2){
            tvAccountDeleteTip.setText(R.string.un_delete_account_tip);
            tvDeleteAccount.setTextColor(Color.parseColor("#FFA2A2A2"));
            imgDeleteAccount.setImageResource(R.drawable.delete_account_disabled);
        }
    }

    private void logout(){
        // The first callback is empty. Only the second one shows progress and sends the logout
        // request.
        Utils.INSTANCE.showDialog(this,"退出登录","退出前请牢记账号密码，避免丢失", "取消", "确定", (l) -> {

        }, (l) -> {
            showProgress();
            Requests.INSTANCE.logOut(this, new PostCallback() {
                @Override
                public void onPostComplete(String result) {
                    OgLog.d("onPostComplete: " + result);
                    try{
                        // Progress is hidden before parsing, so any failure below still clears it.
                        hideProgress();
                        JSONObject resultObject = new JSONObject(result);
                        int code = resultObject.getInt("code");
                        String msg = resultObject.getString("msg");

                        // getInt("code") throws when code is absent, so the "ec" check runs only
                        // when code exists but is not 1000. The -1 default means a missing ec
                        // never counts as success.
                        if (code == 1000||resultObject.optInt("ec", -1) == 0) {
                            V2RayServiceManager.INSTANCE.stopVService(AccountSettingActivity.this);
                            restartWebSocket();
                            Intent intent = new Intent(AccountSettingActivity.this,HomeShellActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Carries refresh_account=true to HomeShellActivity along with the
                            // clear-top flags.
                            intent.putExtra("refresh_account",true);
                            startActivity(intent);
                            finish();
                        }
                        // Runs on both outcomes, so on success the toast is shown after finish(),
                        // with the finishing activity as context.
                        Utils.INSTANCE.showCustomToast(AccountSettingActivity.this,msg,3000L);
                    }catch (Exception e){
                        // Parse errors print the stack trace and toast the exception message.
                        e.printStackTrace();
                        Utils.INSTANCE.showCustomToast(AccountSettingActivity.this,e.getMessage(),3000L);
                    }
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.INSTANCE.cleanToast(this);
    }
}
