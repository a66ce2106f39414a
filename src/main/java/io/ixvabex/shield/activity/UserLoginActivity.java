/*
 * Runs a screen with two alternative forms, login and register, each with a username and a
 * password field. Each field's text watcher checks input with Utils.isInputValid, and the form's
 * submit button is enabled only when both fields pass. The focus listeners and watchers share
 * per-field state flags that pick the color of the requirement hint shown under each
 * TextInputLayout. Submitting shows a progress dialog and calls Requests. A register that returns
 * code 1000 chains into login with the same credentials; login parses the reply, stores account
 * fields in MMKV and Utils, restarts the web socket and navigates on.
 */
package io.ixvabex.shield.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.BuildConfig;
import io.ixvabex.shield.R;
import io.ixvabex.shield.ShieldConfig;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.handler.PostCallback;
import io.ixvabex.shield.ui.ProgressDialogFragment;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.json.JSONObject;

/**
 * Only one form is visible at a time. The intent extra "action" picks the starting form ("login"
 * or "register"), and after a login the value "pay" makes the activity finish instead of opening
 * the home shell.
 */
public class UserLoginActivity extends BaseActivity {




    /**
     * Containers of the two forms; showLoginLayout and showRegisterLayout switch them between
     * VISIBLE and GONE.
     */
    View registerLayout;
    View loginLayout;
    private TextInputLayout tilLoginName, tilLoginPassword, tilRegisterName, tilRegisterPassword;
    private TextInputEditText tieLoginUsername;
    private AppCompatEditText tieRegisterUsername;
    private AppCompatEditText tieLoginPassword;
    private AppCompatEditText tieRegisterPassword;

    private TextView btnLogin, btnRegister;

    /**
     * Flags that pick the hint color. True means the field is empty or passes isInputValid (color
     * #2686ea); false means it holds invalid text (#ff0000). The focus listeners also read them to
     * decide whether the other field's hint may be blanked.
     */
    private boolean usernameState = true, UserPasswordState = true;
    private boolean Register_usernameState = true, Register_UserPasswordState = true;
    /**
     * True only while the field holds non-empty valid text. A form's submit button is enabled only
     * when both of its flags are true, and any empty or invalid edit turns it off.
     */
    private boolean loginInputUsernameSuccessful = false, loginInputPasswordSuccessful = false;
    private boolean RegisterInputUsernameSuccessful = false, RegisterInputPasswordSuccessful = false;
    /**
     * Set during construction, so MMKV must already be initialized before this activity is
     * created.
     */
    private MMKV mmkv = MMKV.defaultMMKV();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_user_login);

        // Pads left, right and bottom by the system bar insets after EdgeToEdge. The top padding
        // is 0, so the root can draw under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.frag_login_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        setNightStatus();

        ImageButton imBack = findViewById(R.id.im_login_back_icon);
        imBack.setOnClickListener(view -> finish());

        loginLayout = findViewById(R.id.include_user_login);
        registerLayout = findViewById(R.id.include_user_register);
        btnLogin = findViewById(R.id.btn_login);
        btnRegister = findViewById(R.id.btn_register);

        tilLoginName = findViewById(R.id.til_login_name);
        tieLoginUsername = findViewById(R.id.tie_login_username);
        tilLoginPassword = findViewById(R.id.til_login_password);
        tieLoginPassword = findViewById(R.id.tie_login_password);

        // Blank errors are set before any listener is attached, so both layouts already reserve
        // their hint line before the first focus.
        reserveLoginErrorLines();

        tieLoginUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus, the requirement text is shown as this field's error, colored by its
                // state flag. The password hint is blanked only if that field is not invalid, so
                // an invalid password keeps its red requirement text visible while the user edits
                // the username.
                if (hasFocus) {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_focus);
                    tieLoginUsername.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    tilLoginName.setError(getString(R.string.input_format_requirement_normal));
                    if (usernameState) {
                        tilLoginName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    } else {
                        tilLoginName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    }
                    if (UserPasswordState) {
                        tilLoginPassword.setError(" ");
                    }

                } else {

                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_un_focus);
                    tieLoginUsername.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }

            }
        });
        tieLoginUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String sUsername = s.toString();

                // Empty input is not shown as an error (flag true, normal color) but still counts
                // as not ready, so the button is disabled. Example: typing a valid name and then
                // deleting it moves from the last branch to this one and turns the login button
                // off.
                if (sUsername.isEmpty()) {
                    usernameState = true;
                    tilLoginName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    loginInputUsernameSuccessful = false;
                    btnLogin.setEnabled(false);

                } else if (!Utils.INSTANCE.isInputValid(sUsername)) {
                    usernameState = false;
                    tilLoginName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    loginInputUsernameSuccessful = false;
                    btnLogin.setEnabled(false);

                } else {
                    usernameState = true;
                    tilLoginName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));

                    loginInputUsernameSuccessful = true;

                }
                // Checked after every branch; it can only turn the button on, because the failing
                // branches already turned it off. Example: with a valid password entered first,
                // only the password flag is set, and the button turns on once the username also
                // becomes valid.
                if (loginInputUsernameSuccessful && loginInputPasswordSuccessful) {
                    btnLogin.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tieLoginPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Mirrors the username listener: the requirement hint goes on this field, colored
                // by UserPasswordState, and the username hint is blanked only when that field is
                // not invalid.
                if (hasFocus) {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_password);
                    tieLoginPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    tilLoginPassword.setError(getString(R.string.input_format_requirement_normal));

                    if (UserPasswordState) {
                        tilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    } else {
                        tilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    }

                    if (usernameState) {
                        tilLoginName.setError(" ");
                    }

                } else {

                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_password_un_focus);
                    tieLoginPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }


            }
        });

        tieLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String sPassword = s.toString();

                // Same three-way check as the username watcher: empty is neutral but not ready,
                // invalid is red, and valid sets the success flag.
                if (sPassword.isEmpty()) {

                    UserPasswordState = true;
                    tilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    loginInputPasswordSuccessful = false;
                    btnLogin.setEnabled(false);

                } else if (!Utils.INSTANCE.isInputValid(sPassword)) {
                    UserPasswordState = false;
                    tilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    loginInputPasswordSuccessful = false;
                    btnLogin.setEnabled(false);

                } else {
                    UserPasswordState = true;
                    tilLoginPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    loginInputPasswordSuccessful = true;


                }
                if (loginInputUsernameSuccessful && loginInputPasswordSuccessful) {
                    btnLogin.setEnabled(true);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tilRegisterName = findViewById(R.id.til_register_name);
        tieRegisterUsername = findViewById(R.id.tie_register_username);

        tilRegisterPassword = findViewById(R.id.til_register_password);
        tieRegisterPassword = findViewById(R.id.tie_register_password);
        // Same reservation as for the login form, done before the register listeners are attached.
        reserveRegisterErrorLines();

        tieRegisterUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Same focus handling as the login username, using the Register_ flags so the two
                // forms keep separate state.
                if (hasFocus) {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_focus);
                    tieRegisterUsername.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    tilRegisterName.setError(getString(R.string.input_format_requirement_normal));
                    if (Register_usernameState) {
                        tilRegisterName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    } else {
                        tilRegisterName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    }
                    if (Register_UserPasswordState) {
                        tilRegisterPassword.setError(" ");
                    }

                } else {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_un_focus);
                    tieRegisterUsername.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }

            }
        });
        tieRegisterUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String sUsername = s.toString();

                // Same three-way check as the login username watcher, driving btnRegister instead
                // of btnLogin.
                if (sUsername.isEmpty()) {
                    Register_usernameState = true;
                    tilRegisterName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    RegisterInputUsernameSuccessful = false;
                    btnRegister.setEnabled(false);
                } else if (!Utils.INSTANCE.isInputValid(sUsername)) {
                    Register_usernameState = false;
                    tilRegisterName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    RegisterInputUsernameSuccessful = false;
                    btnRegister.setEnabled(false);

                } else {
                    Register_usernameState = true;
                    tilRegisterName.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    RegisterInputUsernameSuccessful = true;

                }
                if (RegisterInputUsernameSuccessful && RegisterInputPasswordSuccessful) {
                    btnRegister.setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tieRegisterPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Mirrors the login password focus handling with the register fields and flags.
                if (hasFocus) {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_password);
                    tieRegisterPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    tilRegisterPassword.setError(getString(R.string.input_format_requirement_normal));

                    if (Register_UserPasswordState) {
                        tilRegisterPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    } else {
                        tilRegisterPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    }

                    if (Register_usernameState) {
                        tilRegisterName.setError(" ");
                    }

                } else {

                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_password_un_focus);
                    tieRegisterPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }


            }
        });
        tieRegisterPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String sPassword = s.toString();

                // An empty or invalid password clears RegisterInputPasswordSuccessful and disables
                // btnRegister; only a valid one can let the check below enable it.
                if (sPassword.isEmpty()) {
                    Register_UserPasswordState = true;
                    tilRegisterPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    RegisterInputPasswordSuccessful = false;
                    btnRegister.setEnabled(false);

                } else if (!Utils.INSTANCE.isInputValid(sPassword)) {
                    Register_UserPasswordState = false;
                    tilRegisterPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#ff0000")));
                    RegisterInputPasswordSuccessful = false;
                    btnRegister.setEnabled(false);

                } else {
                    Register_UserPasswordState = true;
                    tilRegisterPassword.setErrorTextColor(ColorStateList.valueOf(Color.parseColor("#2686ea")));
                    RegisterInputPasswordSuccessful = true;

                }
                if (RegisterInputUsernameSuccessful && RegisterInputPasswordSuccessful) {
                    btnRegister.setEnabled(true);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // String.valueOf turns a null Editable into the text "null" rather than throwing. The
        // progress dialog opened here is closed only from the login callback.
        btnLogin.setOnClickListener(view -> {
            hideKeyboard(view);
            String username = String.valueOf(tieLoginUsername.getText());
            String password = String.valueOf(tieLoginPassword.getText());
            showProgressDialog();
            login(username, password);

        });

        // A successful register keeps this dialog open while the chained login runs, so one dialog
        // covers both requests.
        btnRegister.setOnClickListener(view -> {
            hideKeyboard(view);
            String username = String.valueOf(tieRegisterUsername.getText());
            String password = String.valueOf(tieRegisterPassword.getText());
            showProgressDialog();
            register(username, password);

        });

        TextView tvToRegister = findViewById(R.id.tv_register_account);
        // Each call builds a two-part text with the second part tinted and makes the whole
        // TextView run the given action: switch to register, switch to login, or open the external
        // page.
        setupAccountSwitchText(tvToRegister, R.string.text_no_account, R.string.login_tv_to_regist, R.color.home_bottom_bg, this::showRegisterLayout);

        TextView tvToLogin = findViewById(R.id.tv_login_account);
        setupAccountSwitchText(tvToLogin, R.string.text_had_account, R.string.registered_to_login, R.color.home_bottom_bg, this::showLoginLayout);

        TextView tvToprotocol = findViewById(R.id.tv_register_agreement);
        setupAccountSwitchText(tvToprotocol, R.string.registration_means_consent, R.string.registration_lets_protocol, R.color.home_bottom_bg, this::openServiceForIntent);

        // Any other or missing action calls neither method, so the visibility set by the layout
        // file stays.
        String action = getIntent().getStringExtra("action");
        if ("login".equals(action)) {
            showLoginLayout();
        } else if ("register".equals(action)) {
            showRegisterLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.INSTANCE.cleanToast(this);
    }

    /**
     * Joins the two strings and colors only the second part; the span runs from start.length() to
     * start.length() + end.length(). Example: a 12-character prefix and an 8-character link text
     * tint characters 12 to 19 (end index 20, exclusive). The click listener covers the whole
     * TextView, not only the tinted part.
     */
    private void setupAccountSwitchText(TextView textView, int startStringResId, int endStringResId, int highlightColorResId, Runnable onClickListener) {
        String start = getString(startStringResId);
        String end = getString(endStringResId);
        SpannableString spannableString = new SpannableString(start + end);

        int startLength = start.length();
        int endLength = end.length();
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, highlightColorResId));
        spannableString.setSpan(foregroundColorSpan, startLength, endLength + startLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        textView.setOnClickListener(view -> onClickListener.run());
    }

    /**
     * Clearing the hidden form fires its text watchers with empty text, which resets its state
     * flags and disables btnRegister. The blank errors are then set again so the hint lines stay
     * reserved.
     */
    private void showLoginLayout() {
        loginLayout.setVisibility(View.VISIBLE);
        registerLayout.setVisibility(View.GONE);
        tieRegisterUsername.setText("");
        tieRegisterPassword.setText("");
        reserveRegisterErrorLines();
    }

    /**
     * Same as showLoginLayout with the roles swapped; clearing the login fields disables btnLogin.
     */
    private void showRegisterLayout() {
        loginLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.VISIBLE);
        tieLoginUsername.setText("");
        tieLoginPassword.setText("");
        reserveLoginErrorLines();
    }

    // A blank error keeps the space of the error line reserved
    private void reserveLoginErrorLines() {
        tilLoginPassword.setError(" ");
        tilLoginName.setError(" ");
    }

    private void reserveRegisterErrorLines() {
        tilRegisterName.setError(" ");
        tilRegisterPassword.setError(" ");
    }

    /**
     * Opens a fixed web address with ACTION_VIEW; startActivity throws ActivityNotFoundException
     * if no app can handle it.
     */
    private void openServiceForIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example/registerterm?_refluxos=a10"));
        startActivity(intent);
    }

    /**
     * Sends the credentials with the device ID, channel, app version and IP, then handles the
     * reply in onPostComplete. Every path ends in hideProgressDialog, either after the code check
     * or in the catch.
     */
    private void login(String username, String password) {
        Requests.INSTANCE.login(
                this, username, password,
                Utils.INSTANCE.getDeviceID(),
                ShieldConfig.OFFICIAL_CHANNEL,
                BuildConfig.VERSION_NAME,
                Utils.INSTANCE.getIP(),
                true,
                new PostCallback() {
                    @Override
                    public void onPostComplete(String response) {
                        try {

                            // Only the reply length is logged, with 0 for a null reply.
                            OgLog.d("登录请求数据: " + (response == null ? 0 : response.length()));


                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            // The server's msg is shown for every code, so a reply other than 1000
                            // only shows it and closes the dialog without storing anything.
                            Utils.INSTANCE.showCustomToast(UserLoginActivity.this, msg, 3000);
                            if (code == 1000) {
                                // The payload is read from "data_plain" when present, otherwise
                                // from "d". If neither yields an object, the exception carries the
                                // server msg, which the catch shows as a toast.
                                JSONObject data = jsonObject.has("data_plain")
                                        ? jsonObject.getJSONObject("data_plain")
                                        : jsonObject.optJSONObject("d");
                                if (data == null) {
                                    throw new Exception(jsonObject.optString("msg", "login parse fail"));
                                }
                                OgLog.d("登录数据: " + data.names());

                                // Each field falls back to a short key when the long one is
                                // absent, such as the token from "tk" and the grade from "vip". A
                                // grade missing under both keys ends as 0.
                                String token = data.optString("token", data.optString("tk"));
                                int vip_grade = data.optInt("package_type", data.optInt("vip"));
                                String expired_time = Utils.INSTANCE.jsonExpire(data, "expired_time", "exp");
                                String name = data.optString("name", data.optString("acc"));
                                // excess_time wins when present; otherwise the remaining seconds
                                // are computed from expired_time. Only a value above 0 sets
                                // hasTimeLeft to 1.
                                int excessTime = data.optInt("excess_time", Utils.INSTANCE.remainingSeconds(expired_time));
                                int hasTimeLeft = excessTime > 0 ? 1 : 0;
                                String phase = data.optString("phase");
                                // The account and password this login was sent with; after a
                                // register the login fields are empty.
                                if (name == null || name.isEmpty() || "null".equalsIgnoreCase(name)) {
                                    // org.json's optString turns a JSON null into the text "null",
                                    // which is why that string is treated like a missing name.
                                    name = username.trim();
                                }
                                mmkv.encode("username", name);
                                // An empty password leaves any previously stored password in
                                // place.
                                if (!password.isEmpty()) {
                                    mmkv.encode("password", password);
                                }
                                mmkv.encode("vip_grade", vip_grade);
                                Utils.INSTANCE.persistExpire(expired_time, data.optLong("exp_ts", 0));
                                // Example: excess_time 0 gives hasTimeLeft 0, so expire_state then
                                // depends only on isMembershipActive, which is called after
                                // persistExpire has run.
                                boolean expire_state_boolean = hasTimeLeft != 0 || Utils.INSTANCE.isMembershipActive();
                                mmkv.encode("expire_state", expire_state_boolean);

                                // Only the literal "null" is skipped. An absent phase yields an
                                // empty string, which is stored.
                                if (!phase.equals("null")) {
                                    mmkv.encode("phase", phase);
                                }

                                // Update login state
                                Utils.INSTANCE.setLoginStatus(true);
                                // Login status and token are both set before restartWebSocket is
                                // called.
                                Utils.INSTANCE.setToken(token);
                                restartWebSocket();

                                // Navigate based on action parameter
                                if ("pay".equals(getIntent().getStringExtra("action"))) {
                                    // From the "pay" flow the activity just closes, returning to
                                    // the screen that started it.
                                    finish();
                                } else {
                                    Intent intent = new Intent(UserLoginActivity.this, HomeShellActivity.class);
                                    // CLEAR_TOP with SINGLE_TOP reuses a home shell already in the
                                    // task and removes the activities above it, this one included.
                                    // DeviceManagerActivity is then started on top.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    startActivity(new Intent(UserLoginActivity.this, DeviceManagerActivity.class));
                                }
                            }
                            hideProgressDialog();
                        } catch (Exception e) {

                            OgLog.d("登录报错: " + e.getMessage());
                            hideProgressDialog();
                            Utils.INSTANCE.showCustomToast(UserLoginActivity.this, e.getMessage(), 3000);

                        }
                    }
                }

        );
    }

    /**
     * Registers with the device ID. On code 1000 it calls login with the same username and
     * password and leaves the progress dialog open for that request.
     */
    private void register(String username, String password) {
        Requests.INSTANCE.register(this, username, password, Utils.INSTANCE.getDeviceID(),
                response -> {
                    try {
                        OgLog.d("注册请求数据: " + response);

                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if (code == 1000) {
                            login(username, password);

                        } else {
                            hideProgressDialog();
                            // msg is read only for other codes; a reply lacking "code" or "msg"
                            // throws and goes to the catch, which also closes the dialog.
                            String msg = jsonObject.getString("msg");
                            Utils.INSTANCE.showCustomToast(this, msg, 3000);

                        }
                    } catch (Exception e) {

                        OgLog.d("注册报错: " + e.getMessage());
                        hideProgressDialog();
                        Utils.INSTANCE.showCustomToast(this, e.getMessage(), 3000);
                    }
                });

    }


    /**
     * Each call adds a new fragment under the tag "ProgressDialog", which is how
     * hideProgressDialog finds it.
     */
    private void showProgressDialog() {
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance();
        dialogFragment.show(getSupportFragmentManager(), "ProgressDialog");
    }

    private void hideProgressDialog() {
        // Looks up the fragment by the same tag; if none is found, nothing happens.
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialog");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }
}
