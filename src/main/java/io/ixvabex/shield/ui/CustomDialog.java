/*
 * A dialog with a title, a message and up to two buttons. Setters save values into fields and also
 * write them to the views once onCreate has inflated the layout, so they work before or after
 * showing. A click runs the caller's listener and then closes the dialog. On each start the window
 * width is set to 85% of the screen.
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

public class CustomDialog extends Dialog {

    private String title;
    private String content;
    private String leftButtonText;
    private String rightButtonText;

    private View.OnClickListener leftButtonClickListener;
    private View.OnClickListener rightButtonClickListener;

    /**
     * The theme resource is passed straight to Dialog.
     */
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    private TextView titleTextView;
    private TextView contentTextView;
    private Button leftButton;
    private Button rightButton;

    /**
     * Runs on the first show; until then the view fields are null, which is why every setter
     * checks them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_view);

        titleTextView = findViewById(R.id.title);
        contentTextView = findViewById(R.id.content);
        leftButton = findViewById(R.id.btn_left);
        rightButton = findViewById(R.id.btn_right);

        // The listener runs before dismiss, so it still sees the dialog open; with no listener the
        // button only closes the dialog.
        leftButton.setOnClickListener(v -> {
            if (leftButtonClickListener != null) {
                leftButtonClickListener.onClick(v);
            }
            dismiss();
        });

        rightButton.setOnClickListener(v -> {
            if (rightButtonClickListener != null) {
                rightButtonClickListener.onClick(v);
            }
            dismiss();
        });

        // Copies values set before creation onto the views; a button whose text was never set ends
        // up hidden.
        setTitle(title);
        setContent(content);
        setLeftButtonText(leftButtonText);
        setRightButtonText(rightButtonText);
    }

    /**
     * A String argument picks this overload over Dialog.setTitle(CharSequence), so the text goes
     * to the layout's title view and not the window title.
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
     * null hides the button, while an empty string shows a button with no label.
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

    public void showDialog() {
        show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        if (window != null) {
            // Called on every show; a 1080 px wide screen gives a 918 px dialog.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (screenWidth * 0.85f);
            window.setAttributes(layoutParams);
        }
    }
}
