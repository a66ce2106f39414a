/*
 * The same two-button dialog as CustomDialog, with an added "not again today" checkbox. A button
 * click stores today's date, as yyyy-MM-dd, in the "event_dialog_prefs" SharedPreferences under
 * "no_more_date", but only while the box is checked. showDialog then skips showing while the saved
 * date equals the current local date. Closing the dialog without a button, such as with the back
 * key, saves nothing.
 */
package io.ixvabex.shield.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import io.ixvabex.shield.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventCustomDialog extends Dialog {

    private String title;
    private String content;
    private String leftButtonText;
    private String rightButtonText;

    private View.OnClickListener leftButtonClickListener;
    private View.OnClickListener rightButtonClickListener;
    private SharedPreferences preferences;

    public EventCustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Opened in the constructor so showDialog can read the saved date before onCreate has ever
        // run.
        this.preferences = context.getSharedPreferences("event_dialog_prefs", Context.MODE_PRIVATE);
    }
    private TextView titleTextView;
    private TextView contentTextView;
    private Button leftButton;
    private Button rightButton;
    private CheckBox noMoreTodayCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_dialog_view);

        titleTextView = findViewById(R.id.title);
        contentTextView = findViewById(R.id.content);
        leftButton = findViewById(R.id.btn_left);
        rightButton = findViewById(R.id.btn_right);
        // Read only when a button is clicked; its checked state is not restored from preferences.
        noMoreTodayCheckBox = findViewById(R.id.cb_no_more_today);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftButtonClickListener != null) {
                    leftButtonClickListener.onClick(v);
                }
                // Saved after the caller's listener and before dismiss; an unchecked box leaves
                // any date saved earlier in place.
                saveCheckBoxState();
                dismiss();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightButtonClickListener != null) {
                    rightButtonClickListener.onClick(v);
                }
                saveCheckBoxState();
                dismiss();
            }
        });

        // Values set before the first show are copied onto the views here; unset button texts hide
        // their buttons.
        setTitle(title);
        setContent(content);
        setLeftButtonText(leftButtonText);
        setRightButtonText(rightButtonText);
    }

    /**
     * This String overload is chosen over Dialog.setTitle(CharSequence), so the text goes to the
     * layout's title view.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void setContent(String content) {
        this.content = content;
        if (contentTextView != null) {
            contentTextView.setText(content);
        }
    }

    /**
     * null hides the button; any other value, empty included, shows it.
     */
    public void setLeftButtonText(String text) {
        this.leftButtonText = text;
        if (leftButton != null) {
            if (text == null) {
                leftButton.setVisibility(View.GONE);
            } else {
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(text);
            }
        }
    }

    public void setRightButtonText(String text) {
        this.rightButtonText = text;
        if (rightButton != null) {
            if (text == null) {
                rightButton.setVisibility(View.GONE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(text);
            }
        }
    }

    public void setLeftButtonClickListener(View.OnClickListener listener) {
        this.leftButtonClickListener = listener;
    }

    public void setRightButtonClickListener(View.OnClickListener listener) {
        this.rightButtonClickListener = listener;
    }

    /**
     * Only this method respects the saved date; calling show() directly always shows the dialog.
     */
    public void showDialog() {
        if (!isNoMoreToday()) {
            show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        if (window != null) {
            // Recomputed on every show: 85% of the current screen width.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (screenWidth * 0.85f);
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Overwrites any earlier date; apply() writes in the background, so the method does not wait
     * for the save.
     */
    private void saveCheckBoxState() {
        if (noMoreTodayCheckBox != null && noMoreTodayCheckBox.isChecked()) {
            String today = getTodayString();
            preferences.edit().putString("no_more_date", today).apply();
        }
    }

    /**
     * Once the local date moves past the saved one, the strings differ and the dialog shows again;
     * with nothing saved, the default cannot match a formatted date.
     */
    private boolean isNoMoreToday() {
        String savedDate = preferences.getString("no_more_date", "");
        String today = getTodayString();
        return today.equals(savedDate);
    }

    /**
     * Uses the default locale and time zone, so "today" follows the device clock, and a change of
     * zone can move the day boundary.
     */
    private String getTodayString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        return sdf.format(new Date());
    }
}
