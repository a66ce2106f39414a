/*
 * Lets the user set a new password. A text watcher checks each edit with Utils.isInputValid and
 * enables the submit button only for non-empty valid text, while the focus listener reuses
 * passwordState to colour the format hint. Submitting sends Requests.modifyPwd with no
 * confirmation step. Code 1000 saves the new password through Utils.setPassword and returns to
 * HomeShellActivity.
 */
package io.ixvabex.shield.activity.accountmanager;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputLayout;

import io.ixvabex.shield.R;
import io.ixvabex.shield.activity.HomeShellActivity;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.handler.PostCallback;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {
    private TextInputLayout tilUpdatePassword;
    private AppCompatEditText inputNewPassword;
    private Button btnUpdatePasswordSure;
    /**
     * True while the last text was empty or valid. The focus listener reads it to choose the blue
     * or red hint colour.
     */
    private boolean passwordState = true;
    /**
     * Set only for non-empty text that passes Utils.isInputValid, and it is the only path that
     * enables the submit button.
     */
    private boolean inputPasswordFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启用 Edge-to-Edge 特性
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_update_password);

        // 边衬区域的处理
        View rootLayout = findViewById(R.id.update_password_root);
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

        setNightStatus();

        ImageView imgBack = findViewById(R.id.im_update_password_back);
        imgBack.setOnClickListener(view -> finish());

        tilUpdatePassword = findViewById(R.id.til_update_password);
        inputNewPassword = findViewById(R.id.input_new_password);
        btnUpdatePasswordSure = findViewById(R.id.btn_update_password_sure);

        // A one-space error line up front. The focus listener later replaces it with the format
        // requirement text.
        tilUpdatePassword.setError(" ");
        // Posted, so the focus request runs after onCreate has attached the listeners below.
        tilUpdatePassword.post(() -> tilUpdatePassword.requestFocus());
        inputNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the field gets the active icon and the format hint, coloured from
                // passwordState so invalid text stays red when the user comes back. Losing focus
                // only restores the idle icon.
                if (hasFocus) {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_password);
                    inputNewPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    tilUpdatePassword.setError(getString(R.string.input_format_requirement_normal));

                    if (passwordState){
                        tilUpdatePassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    }else {
                        tilUpdatePassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    }
                } else {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_password_un_focus);
                    inputNewPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }
            }
        });

        inputNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String inputText = charSequence.toString();
                // Empty text shows the blue hint and disables the button, and text failing
                // isInputValid shows red and disables it. Valid text turns blue and sets
                // inputPasswordFinish, which the check below uses to enable the button.
                if (inputText.isEmpty()) {
                    passwordState = true;
                    tilUpdatePassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea"))); //蓝色
                    inputPasswordFinish = false;
                    btnUpdatePasswordSure.setEnabled(false);
                } else if (!Utils.INSTANCE.isInputValid(inputText)){
                    passwordState = false;
                    tilUpdatePassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));//红色
                    inputPasswordFinish = false;
                    btnUpdatePasswordSure.setEnabled(false);
                }else {
                    passwordState = true;
                    tilUpdatePassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea"))); //蓝色
                    inputPasswordFinish = true;
                }

                if(inputPasswordFinish){
                    btnUpdatePasswordSure.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The new password is read at tap time, after the keyboard is hidden.
        btnUpdatePasswordSure.setOnClickListener(view -> {
            hideKeyboard(view);
            modifyPwd(String.valueOf(inputNewPassword.getText()));
        });
    }

    private void modifyPwd(String pwd){
        // Progress shows before the request is sent and is hidden first thing in the callback,
        // outside the try, so a parse failure still clears it.
        showProgress();
        Requests.INSTANCE.modifyPwd(this,pwd,new PostCallback() {
            @Override
            public void onPostComplete(String result) {
                hideProgress();
                try{
                    OgLog.d("修改密码结果: " + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    // The server's message is toasted for three seconds whatever the code.
                    Utils.INSTANCE.showCustomToast(UpdatePasswordActivity.this,msg,3000L);
                    // Only code 1000 stores the new password locally. Any other code keeps the old
                    // stored value and leaves the user on this screen.
                    if (code == 1000){
                        Utils.INSTANCE.setPassword(pwd);
                        Intent intent = new Intent(UpdatePasswordActivity.this,HomeShellActivity.class);
                        // If HomeShellActivity is already in the task, this removes the screens
                        // above it and delivers the intent to that instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    OgLog.d("更新密码报错: " + e.getMessage());
                    Utils.INSTANCE.showCustomToast(UpdatePasswordActivity.this,e.getMessage(),3000L);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Calls Utils.cleanToast after the base teardown, matching the toasts shown with this
        // activity as context.
        super.onDestroy();
        Utils.INSTANCE.cleanToast(this);
    }
}
