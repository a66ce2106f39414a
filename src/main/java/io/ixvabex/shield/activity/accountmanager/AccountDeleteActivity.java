/*
 * Lets a signed-in user delete their account after retyping the password. The text watcher checks
 * each edit with Utils.isInputValid and enables the delete button only for non-empty valid text,
 * and the focus listener reads the same passwordState to colour the format hint. Tapping the
 * button opens a confirmation dialog. Confirming calls Requests.deleteAccount, and a response with
 * code 1000 clears stored user info, stops the service, restarts the web socket and returns to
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
import android.widget.ImageButton;
import android.widget.TextView;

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
import io.ixvabex.shield.handler.V2RayServiceManager;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.json.JSONObject;

public class AccountDeleteActivity extends BaseActivity {
    private AppCompatEditText deleteAccountTieLoginPassword;
    private TextInputLayout deleteAccountTilLoginPassword;
    /**
     * True while the last typed text was empty or valid. The focus listener reads it to pick the
     * blue or red hint colour when the field regains focus.
     */
    private boolean passwordState = true;
    /**
     * Set only when the text is non-empty and passes Utils.isInputValid, and it is the only path
     * that enables the delete button.
     */
    private boolean inputPasswordFinish = false;
    private TextView btnDeleteAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启用 Edge-to-Edge 特性
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_account_delete);

        // 边衬区域的处理
        View rootLayout = findViewById(R.id.root_delete_account);
        // Pads the left, right and bottom by the system bar insets and leaves the top at zero. The
        // insets are returned unconsumed.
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

        ImageButton imLoginBackIcon = findViewById(R.id.im_login_back_icon);
        imLoginBackIcon.setOnClickListener(view -> finish());

        TextView tvAccountName = findViewById(R.id.tv_account_name);
        tvAccountName.setText(Utils.INSTANCE.getUsername());

        deleteAccountTilLoginPassword = findViewById(R.id.delete_account_til_login_password);
        deleteAccountTieLoginPassword = findViewById(R.id.delete_account_tie_login_password);
        btnDeleteAccount = findViewById(R.id.btn_delete_account);

        // Starts with a blank one-space error line. The focus listener later fills this slot with
        // the format requirement text.
        deleteAccountTilLoginPassword.setError(" ");
        // Posted, so the focus request runs after onCreate has attached the listeners below.
        deleteAccountTilLoginPassword.post(() -> deleteAccountTilLoginPassword.requestFocus());
        deleteAccountTieLoginPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the field gets the active icon and the format hint, coloured from
                // passwordState so an invalid entry stays red when the user returns. Losing focus
                // only swaps the icon and leaves the hint as it was.
                if (hasFocus) {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_password);
                    deleteAccountTieLoginPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    deleteAccountTilLoginPassword.setError(getString(R.string.input_format_requirement_normal));

                    if (passwordState){
                        deleteAccountTilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    }else {
                        deleteAccountTilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    }
                } else {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_password_un_focus);
                    deleteAccountTieLoginPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }
            }
        });

        deleteAccountTieLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String inputText = charSequence.toString();
                // There are three cases. Empty text shows the blue hint and disables the button,
                // text failing isInputValid turns the hint red and disables it, and valid text
                // turns it blue. Example: deleting the last character takes this first branch, so
                // the button turns off even if the previous text was valid.
                if (inputText.isEmpty()) {
                    passwordState = true;
                    deleteAccountTilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea"))); //蓝色
                    inputPasswordFinish = false;
                    btnDeleteAccount.setEnabled(false);
                } else if (!Utils.INSTANCE.isInputValid(inputText)){
                    passwordState = false;
                    deleteAccountTilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));//红色
                    inputPasswordFinish = false;
                    btnDeleteAccount.setEnabled(false);
                }else {
                    passwordState = true;
                    deleteAccountTilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea"))); //蓝色
                    inputPasswordFinish = true;
                }

                if(inputPasswordFinish){
                    btnDeleteAccount.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The password is read at tap time, after hiding the keyboard, rather than cached by the
        // watcher.
        btnDeleteAccount.setOnClickListener(view -> {
            hideKeyboard(view);
            deleteDialog(String.valueOf(deleteAccountTieLoginPassword.getText()));
        });

    }

    private void deleteDialog(String password){
        // Only the first callback acts: it shows progress and sends the delete request. The second
        // callback is empty.
        Utils.INSTANCE.showDialog(this,getString(R.string.dialog_account_delete_title),getString(R.string.dialog_account_delete_body),"确定","取消", (v) -> {
            showProgress();
            deleteAccount(password);
        }, (v) -> {

        });
    }

    /**
     * The callback receives the raw response string, which is parsed as JSON with an int "code"
     * and a string "msg".
     */
    private void deleteAccount(String password){
        Requests.INSTANCE.deleteAccount(this,password,(result) -> {
            try{
                OgLog.d("注销账户结果: " + result);
                // Progress is hidden before parsing, so a malformed response cannot leave it
                // showing.
                hideProgress();
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                String msg = jsonObject.getString("msg");

                // The server's message is toasted for three seconds whatever the code.
                Utils.INSTANCE.showCustomToast(this,msg,3000L);
                // Code 1000 is the only success case. Any other code leaves the user on this
                // screen.
                if (code == 1000) {
                    Utils.INSTANCE.clearUserInfo();
                    V2RayServiceManager.INSTANCE.stopVService(this);
                    restartWebSocket();
                    Intent intent = new Intent(this,HomeShellActivity.class);
                    // If HomeShellActivity is already in the task, CLEAR_TOP with SINGLE_TOP
                    // removes the screens above it, including this one, and delivers the intent to
                    // that existing instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }catch (Exception e){
                OgLog.d("注销账号报错: " + e.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.INSTANCE.cleanToast(this);
    }
}
