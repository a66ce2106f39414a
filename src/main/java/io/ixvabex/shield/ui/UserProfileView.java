/*
 * A vertical, horizontally centred column with two children created in the constructor: a 48dp
 * square image on top and a 12sp centred text below it. The three setters only forward to those
 * children, so they can be called any time after construction. The text colour is set apart from
 * the image and is not taken from it.
 */
package io.ixvabex.shield.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The account badge: the level image with the account state below it, tinted by its colour.
 * Its two children are built in code.
 */
public class UserProfileView extends LinearLayout {

    private final ImageView levelImage;
    private final TextView stateText;

    /**
     * Every constructor chains down to the three-argument one, so the children are built exactly
     * once, whichever way the view is created.
     */
    public UserProfileView(Context context) {
        this(context, null);
    }

    public UserProfileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // applyDimension turns 48dp into pixels for this display; at density 2.0 the image is 96 x
        // 96 px, and the cast drops any fraction.
        int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        levelImage = new ImageView(context);
        levelImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(levelImage, new LayoutParams(imageSize, imageSize));

        stateText = new TextView(context);
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        stateText.setGravity(Gravity.CENTER);
        addView(stateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAccountState(String state) {
        stateText.setText(state);
    }

    public void setAccountStateColor(int color) {
        stateText.setTextColor(color);
    }

    public void setAccountLevelImage(Drawable drawable) {
        levelImage.setImageDrawable(drawable);
    }
}
