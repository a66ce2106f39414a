/*
 * Every constructor runs init, so the marquee settings apply whether the view is created in code
 * or inflated from XML.
 */
package io.ixvabex.shield.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A single-line TextView that scrolls its text without end. It reports itself focused, so the
 * marquee runs without taking focus from anything else.
 */
public class MarqueeTextView extends AppCompatTextView {

    public MarqueeTextView(Context context) {
        super(context);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 removes the limit on repeats.
        setMarqueeRepeatLimit(-1);
        // TextView starts the marquee only for a selected or focused view, so both are set up
        // here.
        setSelected(true);
    }

    @Override
    public boolean isFocused() {
        // Changes only this view's own answer; real window focus stays where it is.
        return true;
    }
}
