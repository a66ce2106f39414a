/*
 * Lets a logged-in user enter a referrer ID, checks while typing that it contains only digits, and
 * sends it to the server. The TextWatcher keeps referrerIdState and inputReferrerIdFinish in step
 * with the text and enables the verify button. The focus listener reads referrerIdState to choose
 * the tip colour. Login status is checked on open, on button click and again in verifyID, and
 * every failed check goes to promptRegisterFirst. A 1000 response code stores newUser as 0 and
 * shows a dialog that closes the screen.
 */
package io.ixvabex.shield.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.json.JSONObject;

public class VerifyReferrerIdActivity extends BaseActivity {

    /**
     * referrerIdState is true when the text is empty or digits only, and it picks the tip
     * colour when focus returns. inputReferrerIdFinish also needs non-empty text and gates
     * the verify button.
     */
    private boolean referrerIdState = true;
    private boolean inputReferrerIdFinish = false;
    private TextInputLayout idInputTip;
    private AppCompatEditText editTextInputId;
    private Button btnVerifyInputText;
    private MMKV mmkv = MMKV.defaultMMKV();

    @SuppressLint({"SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_verify_referrer_id);
        // 设置 WindowInsets 监听器，处理导航栏的适配
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.verify_input_id_root), (v, insets) -> {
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

        setNightStatus();

        ImageView imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(v -> finish());

        idInputTip = findViewById(R.id.id_input_tip);
        editTextInputId = findViewById(R.id.edit_text_input_id);
        btnVerifyInputText = findViewById(R.id.btn_verify_input_text);

        idInputTip.setError(" ");
        // 延迟请求焦点
        idInputTip.post(() -> {
            idInputTip.requestFocus();
        });

        // On focus, the tip text becomes the digits-only hint, coloured according to
        // referrerIdState from the last text change. On focus loss only the colour changes, to the
        // home line colour; the text stays.
        editTextInputId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    idInputTip.setError(getString(R.string.hint_text_only_digital));
                    if (referrerIdState) {
                        // 输入合法，蓝色
                        idInputTip.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    } else {
                        // 红色
                        idInputTip.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    }
                } else {
                    idInputTip.setErrorTextColor(ColorStateList.valueOf(ContextCompat.getColor(VerifyReferrerIdActivity.this, R.color.home_line_color)));
                }
            }
        });

        editTextInputId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // There are three cases. Empty text resets the state to valid but keeps the button
                // disabled. Text with any non-digit marks the input invalid and disables the
                // button. Text of digits only marks it valid and sets inputReferrerIdFinish. For
                // example, "12a" gives the invalid colour and a disabled button, while "123"
                // enables the button.
                String currentText = s.toString();
                if (currentText.isEmpty()) {
                    // 初始状态，蓝色
                    referrerIdState = true;
                    idInputTip.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    inputReferrerIdFinish = false;
                    btnVerifyInputText.setEnabled(false);
                } else if (!Utils.INSTANCE.isNumericOnly(currentText)) {
                    referrerIdState = false;
                    // 红色
                    idInputTip.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    inputReferrerIdFinish = false;
                    btnVerifyInputText.setEnabled(false);
                } else {
                    // 蓝色
                    referrerIdState = true;
                    idInputTip.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    inputReferrerIdFinish = true;
                }

                // This is the only place that enables the button, reached only for digits-only
                // text; the other branches have already disabled it.
                if (inputReferrerIdFinish) {
                    btnVerifyInputText.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Hides the keyboard first. Login status is checked again at click time instead of relying
        // on the check made in onCreate.
        btnVerifyInputText.setOnClickListener(view -> {
            hideKeyboard(view);
            boolean loggedIn = Utils.INSTANCE.getLoginStatus();
            if (!loggedIn) {
                promptRegisterFirst();
                return;
            }

            String inputId = String.valueOf(editTextInputId.getText());
            verifyID(inputId);
        });

        // A logged-out user gets the register prompt as soon as the screen opens; the form below
        // it is still fully set up.
        boolean loggedIn = Utils.INSTANCE.getLoginStatus();
        if (!loggedIn) {
            promptRegisterFirst();
        }
    }

    /**
     * The left button finishes the activity. The right button opens UserLoginActivity with action
     * "register" and then finishes this activity, so Back does not return here.
     */
    private void promptRegisterFirst() {
        Utils.INSTANCE.showDialog(this, "提示", "请先注册账号后再填写推荐人 ID", "取消", "去注册", view -> finish(), view -> {
            Intent intent = new Intent(VerifyReferrerIdActivity.this, UserLoginActivity.class);
            intent.putExtra("action", "register");
            startActivity(intent);
            finish();
        });
    }

    /**
     * Repeats the login check so the method does not depend on its caller. showProgress runs
     * before the request, and hideProgress runs first in the callback, before parsing, so a parse
     * error still clears the progress indicator.
     */
    private void verifyID(String id) {
        boolean loggedIn = Utils.INSTANCE.getLoginStatus();
        if (!loggedIn) {
            promptRegisterFirst();
            return;
        }
        showProgress();
        Requests.INSTANCE.referrerID(this, id, response -> {
            try {
                hideProgress();
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                String msg = jsonObject.getString("msg");
                if (code == 1000) {
                    mmkv.encode("newUser", 0);
                    // If a 1000 code arrives with an empty msg, the dialog shows a fixed
                    // confirmation text instead.
                    if (msg == null || msg.isEmpty()) {
                        msg = "推荐绑定成功，好友获得会员时您可获 20% 时长";
                    }
                    Utils.INSTANCE.showDialog(this, "绑定成功", msg, "知道了", view -> finish());
                } else {
                    // Other codes show the server msg as a 3-second toast; parse failures are only
                    // logged.
                    Utils.INSTANCE.showCustomToast(this, msg, 3000L);
                }
            } catch (Exception e) {
                OgLog.d("推荐ID报错: " + e.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.INSTANCE.cleanToast(this);
    }
}
