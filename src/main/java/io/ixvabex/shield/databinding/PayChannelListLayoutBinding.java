/*
 * Gives a view binding whose only member is the inflated root. bind stores the view it receives,
 * and getRoot hands that same instance back each time.
 */
package io.ixvabex.shield.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * The root of pay_channel_list_layout, the list of pay channels in activity_pay_channel.
 */
public final class PayChannelListLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private PayChannelListLayoutBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PayChannelListLayoutBinding bind(@NonNull View rootView) {
    // Throws ClassCastException when the view passed in is not a LinearLayout.
    return new PayChannelListLayoutBinding((LinearLayout) rootView);
  }
}
