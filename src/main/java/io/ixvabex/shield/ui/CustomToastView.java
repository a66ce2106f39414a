/*
 * An in-layout toast panel that shows a message, hides itself after a given delay or when its
 * close button is tapped, and then tells an optional listener. Only one auto-hide is pending at a
 * time, and it is cancelled when the view leaves the window.
 */
package io.ixvabex.shield.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.ixvabex.shield.R;

public class CustomToastView extends FrameLayout {

    private TextView messageTextView;
    private ImageView closeButton;
    private OnDismissListener dismissListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable dismissRunnable;

    public interface OnDismissListener {
        void onDismiss();
    }

    public CustomToastView(Context context) {
        this(context, null);
    }

    public CustomToastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_toast_view, this, true);
        // The inflated layout's root is the first child, and the message and close views are
        // looked up inside it.
        FrameLayout container = (FrameLayout) getChildAt(0);
        messageTextView = container.findViewById(R.id.message_text_view);
        closeButton = container.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> dismiss());
    }


    /**
     * Calling show again before the delay ends cancels the old timer and restarts the delay; a
     * 3000 ms call made 1000 ms after an earlier one hides the panel 3000 ms after the second
     * call.
     */
    public void show(String message, long durationMillis) {
        messageTextView.setText(message);
        setVisibility(View.VISIBLE);
        cancelPendingDismiss();
        dismissRunnable = this::dismiss;
        handler.postDelayed(dismissRunnable, durationMillis);
    }

    /**
     * Runs on timeout, close tap or direct call; the listener fires each time, even if the view
     * was already hidden.
     */
    public void dismiss() {
        cancelPendingDismiss();
        setVisibility(View.GONE);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Nulling the field lets a repeated cancel do nothing.
     */
    private void cancelPendingDismiss() {
        if (dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Only has an effect when the view already has margin-capable layout params; top and bottom
     * margins are kept.
     */
    public void setHorizontalMargins(int leftMargin, int rightMargin) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(leftMargin, mlp.topMargin, rightMargin, mlp.bottomMargin);
            setLayoutParams(mlp);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelPendingDismiss();
        // The listener is also cleared on detach, so a later dismiss does not call it.
        dismissListener = null;
    }

    /**
     * At density 2.0, 16 dp gives 32 px; the fraction is cut off, not rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
