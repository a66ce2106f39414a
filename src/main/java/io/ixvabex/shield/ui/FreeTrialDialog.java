/*
 * A dialog with a title, a message and up to three stacked buttons, built on the
 * api_error_dialog_layout layout. Like the two-button dialogs, setters store values in fields and
 * also write them to the views once they exist, each click runs its listener and then dismisses,
 * and the window is widened on every start.
 */
package io.ixvabex.shield.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import io.ixvabex.shield.R;

public class FreeTrialDialog extends Dialog {

    private String title;
    private String content;
    private String topButtonText;
    private String centerButtonText;
    private String bottomButtonText;

    private View.OnClickListener topButtonClickListener;
    private View.OnClickListener centerButtonClickListener;
    private View.OnClickListener bottomButtonClickListener;

    /**
     * The theme resource goes straight to Dialog; no views exist yet.
     */
    public FreeTrialDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    private TextView titleTextView;
    private TextView contentTextView;
    private Button topButton;
    private Button centerButton;
    private Button bottomButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout's first, second and third buttons become the top, center and bottom buttons.
        setContentView(R.layout.api_error_dialog_layout);

        titleTextView = findViewById(R.id.dialog_text_title);
        contentTextView = findViewById(R.id.dialog_text_content);
        topButton = findViewById(R.id.dialog_btn_first);
        centerButton = findViewById(R.id.dialog_btn_second);
        bottomButton = findViewById(R.id.dialog_btn_third);

        // The top listener runs before dismiss; without a listener the button only closes the
        // dialog.
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topButtonClickListener != null) {
                    topButtonClickListener.onClick(v);
                }
                dismiss();
            }
        });

        // Same order for the center button: listener first, then dismiss.
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (centerButtonClickListener != null) {
                    centerButtonClickListener.onClick(v);
                }
                dismiss();
            }
        });

        // Same order for the bottom button.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomButtonClickListener != null) {
                    bottomButtonClickListener.onClick(v);
                }
                dismiss();
            }
        });

        // Copies values set before the first show onto the views; each button stays hidden unless
        // its text was set.
        setTitle(title);
        setContent(content);
        setTopButtonText(topButtonText);
        setCenterButtonText(centerButtonText);
        setBottomButtonText(bottomButtonText);
    }

    /**
     * A String argument selects this overload rather than Dialog.setTitle(CharSequence), so the
     * layout's title view is updated.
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
     * null hides the top button; an empty string shows it blank.
     */
    public void setTopButtonText(String text) {
        this.topButtonText = text;
        if (topButton != null) {
            if (text == null) {
                topButton.setVisibility(View.GONE);
            } else {
                topButton.setVisibility(View.VISIBLE);
                topButton.setText(text);
            }
        }
    }

    /**
     * null hides the center button; other values show it with that text.
     */
    public void setCenterButtonText(String text) {
        this.centerButtonText = text;
        if (centerButton != null) {
            if (text == null) {
                centerButton.setVisibility(View.GONE);
            } else {
                centerButton.setVisibility(View.VISIBLE);
                centerButton.setText(text);
            }
        }
    }

    /**
     * null hides the bottom button; other values show it with that text.
     */
    public void setBottomButtonText(String text) {
        this.bottomButtonText = text;
        if (bottomButton != null) {
            if (text == null) {
                bottomButton.setVisibility(View.GONE);
            } else {
                bottomButton.setVisibility(View.VISIBLE);
                bottomButton.setText(text);
            }
        }
    }

    /**
     * The listener fields are read at click time, so they can be set before or after showing.
     */
    public void setTopButtonClickListener(View.OnClickListener listener) {
        this.topButtonClickListener = listener;
    }

    public void setCenterButtonClickListener(View.OnClickListener listener) {
        this.centerButtonClickListener = listener;
    }

    public void setBottomButtonClickListener(View.OnClickListener listener) {
        this.bottomButtonClickListener = listener;
    }

    public void showDialog() {
        show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        if (window != null) {
            // A 1080 px screen gives a 918 px wide dialog.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (screenWidth * 0.85f);
            window.setAttributes(layoutParams);
        }
    }
}
