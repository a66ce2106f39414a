/*
 * An image view that spins without end at a given period, resumes from the angle where it was
 * stopped, and lets no touch reach itself or its listeners.
 */
package io.ixvabex.shield.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class HomeImageView extends AppCompatImageView {

    private ObjectAnimator rotationAnimator;
    /**
     * Last angle reported by the animator; the next startRotation begins from it.
     */
    private float currentRotation = 0f;

    public HomeImageView(Context context) {
        super(context);
    }

    public HomeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The duration is the time for one full turn; the animation repeats with a linear speed.
     */
    public void startRotation(long duration) {
        stopRotation();

        // Folds the saved angle into one turn: 450 becomes 90, and the animation then runs 90 to
        // 450 on every repeat.
        float startRotation = currentRotation % 360f;
        currentRotation = startRotation;

        rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", startRotation, startRotation + 360f);
        rotationAnimator.setDuration(duration);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());

        rotationAnimator.addUpdateListener(animation -> {
            // Tracked on each frame so a stop and restart continue from the same visual angle.
            currentRotation = (float) animation.getAnimatedValue();
        });

        rotationAnimator.start();
    }

    public void stopRotation() {
        if (rotationAnimator != null) {
            // cancel leaves the rotation where it is instead of jumping to the end value, which
            // keeps the stored angle and the view in step.
            rotationAnimator.cancel();
            rotationAnimator.removeAllListeners();
            rotationAnimator = null;
        }
        clearAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animation when the view leaves the window.
        stopRotation();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false means no touch is handled here, so the event is reported as unhandled to
        // the parent.
        return false;
    }
}
