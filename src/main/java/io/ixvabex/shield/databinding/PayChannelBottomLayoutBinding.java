package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;

/**
 * Typed references for pay_channel_bottom_layout, the customer-service line at the bottom of
 * activity_pay_channel.
 */
public final class PayChannelBottomLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvPayTipCsConnect;

  private PayChannelBottomLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvPayTipCsConnect) {
    this.rootView = rootView;
    this.tvPayTipCsConnect = tvPayTipCsConnect;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PayChannelBottomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PayChannelBottomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. It is attached below, and only when asked, so
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.pay_channel_bottom_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PayChannelBottomLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.tv_pay_tip_cs_connect;
      TextView tvPayTipCsConnect = ViewBindings.findChildViewById(rootView, id);
      if (tvPayTipCsConnect == null) {
        break missingId;
      }

      return new PayChannelBottomLayoutBinding((LinearLayout) rootView, tvPayTipCsConnect);
    }
    // id holds the first view, in declaration order, that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
