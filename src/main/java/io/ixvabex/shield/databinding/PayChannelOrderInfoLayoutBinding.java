/*
 * Holds nothing but the layout's root view; bind wraps the given view, and getRoot returns it
 * unchanged on every call.
 */
package io.ixvabex.shield.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * The root of pay_channel_order_info_layout, the plan and price at the top of activity_pay_channel.
 */
public final class PayChannelOrderInfoLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private PayChannelOrderInfoLayoutBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PayChannelOrderInfoLayoutBinding bind(@NonNull View rootView) {
    // The cast throws ClassCastException when the view passed in is not a LinearLayout.
    return new PayChannelOrderInfoLayoutBinding((LinearLayout) rootView);
  }
}
