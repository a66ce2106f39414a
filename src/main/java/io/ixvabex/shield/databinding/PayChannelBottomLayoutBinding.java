/*
 * Wraps an already inflated layout root in a view binding that exposes only that root; bind builds
 * it and getRoot returns the same view on every call.
 */
package io.ixvabex.shield.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * The root of pay_channel_bottom_layout, the customer-service line at the bottom of
 * activity_pay_channel.
 */
public final class PayChannelBottomLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private PayChannelBottomLayoutBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PayChannelBottomLayoutBinding bind(@NonNull View rootView) {
    // The cast throws ClassCastException when the view passed in is not a LinearLayout.
    return new PayChannelBottomLayoutBinding((LinearLayout) rootView);
  }
}
