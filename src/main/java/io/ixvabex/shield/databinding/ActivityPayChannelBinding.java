/*
 * Holds typed references to the views of the activity_pay_channel layout. Besides a confirm
 * button, a SwipeRefreshLayout and a toolbar, it exposes three included sublayouts, each wrapped
 * in its own binding class. The inflate overloads inflate the layout and call bind, which resolves
 * every id in a fixed order, wraps each include as soon as it is found, and throws a
 * NullPointerException naming the first id that is missing. The root LinearLayout is also exposed
 * as payChannelOrderRoot.
 */
package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;

public final class ActivityPayChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirmPay;

  /**
   * These three fields are nested bindings, not views; the views inside each include are reached
   * through them.
   */
  @NonNull
  public final PayChannelBottomLayoutBinding includeBottom;

  @NonNull
  public final PayChannelListLayoutBinding includeCenter;

  @NonNull
  public final PayChannelOrderInfoLayoutBinding includeTop;

  @NonNull
  public final LinearLayout payChannelOrderRoot;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshChannel;

  @NonNull
  public final Toolbar toolBarPayChannels;

  /**
   * Called only from bind, once every required view and nested binding exists.
   */
  private ActivityPayChannelBinding(@NonNull LinearLayout rootView, @NonNull Button btnConfirmPay,
      @NonNull PayChannelBottomLayoutBinding includeBottom,
      @NonNull PayChannelListLayoutBinding includeCenter,
      @NonNull PayChannelOrderInfoLayoutBinding includeTop,
      @NonNull LinearLayout payChannelOrderRoot,
      @NonNull SwipeRefreshLayout swipeRefreshChannel, @NonNull Toolbar toolBarPayChannels) {
    this.rootView = rootView;
    this.btnConfirmPay = btnConfirmPay;
    this.includeBottom = includeBottom;
    this.includeCenter = includeCenter;
    this.includeTop = includeTop;
    this.payChannelOrderRoot = payChannelOrderRoot;
    this.swipeRefreshChannel = swipeRefreshChannel;
    this.toolBarPayChannels = toolBarPayChannels;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPayChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPayChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated root as the returned view; a caller asking to attach must also pass
    // a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.activity_pay_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPayChannelBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    // Checks run in this order: btn_confirm_pay, include_bottom, include_center, include_top,
    // swipe_refresh_channel, tool_bar_pay_channels; the root cast sits between the includes and
    // the refresh layout.
    missingId: {
      id = R.id.btn_confirm_pay;
      Button btnConfirmPay = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmPay == null) {
        break missingId;
      }

      id = R.id.include_bottom;
      View includeBottom = ViewBindings.findChildViewById(rootView, id);
      if (includeBottom == null) {
        break missingId;
      }
      // Each include is bound right after its own null check, so an exception from a nested bind
      // stops binding before the later ids are looked up.
      PayChannelBottomLayoutBinding binding_includeBottom = PayChannelBottomLayoutBinding.bind(includeBottom);

      id = R.id.include_center;
      View includeCenter = ViewBindings.findChildViewById(rootView, id);
      if (includeCenter == null) {
        break missingId;
      }
      PayChannelListLayoutBinding binding_includeCenter = PayChannelListLayoutBinding.bind(includeCenter);

      id = R.id.include_top;
      View includeTop = ViewBindings.findChildViewById(rootView, id);
      if (includeTop == null) {
        break missingId;
      }
      PayChannelOrderInfoLayoutBinding binding_includeTop = PayChannelOrderInfoLayoutBinding.bind(includeTop);

      // No lookup is needed for the root; a root that is not a LinearLayout throws a
      // ClassCastException here, after the button and includes were found.
      LinearLayout payChannelOrderRoot = (LinearLayout) rootView;

      id = R.id.swipe_refresh_channel;
      SwipeRefreshLayout swipeRefreshChannel = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshChannel == null) {
        break missingId;
      }

      id = R.id.tool_bar_pay_channels;
      Toolbar toolBarPayChannels = ViewBindings.findChildViewById(rootView, id);
      if (toolBarPayChannels == null) {
        break missingId;
      }

      return new ActivityPayChannelBinding((LinearLayout) rootView, btnConfirmPay,
          binding_includeBottom, binding_includeCenter, binding_includeTop, payChannelOrderRoot,
          swipeRefreshChannel, toolBarPayChannels);
    }
    // For example, if only include_center is missing, the two checks before it pass, id still
    // holds include_center's id, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
