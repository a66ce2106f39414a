/*
 * Binding for the connect block, built only through bind; FragmentMainBinding.bind calls it as
 * soon as include_center_button is found. bind resolves the four HomeImageView layers, the tap
 * target and the two status texts in declaration order, then wraps them with the FrameLayout root.
 * The first id it cannot find is reported in a NullPointerException.
 */
package io.ixvabex.shield.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;
import io.ixvabex.shield.ui.HomeImageView;

/**
 * Typed references for main_center_button, the connect button included in fragment_main: the
 * centre disc iv4 under the rings iv1 to iv3, and rlDisConn, the view that takes the taps (the
 * ring images never do).
 */
public final class MainCenterButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final HomeImageView iv1;

  @NonNull
  public final HomeImageView iv2;

  @NonNull
  public final HomeImageView iv3;

  @NonNull
  public final HomeImageView iv4;

  @NonNull
  public final RelativeLayout rlDisConn;

  @NonNull
  public final TextView tvShowVpnState;

  @NonNull
  public final TextView tvVpnConnCount;

  private MainCenterButtonBinding(@NonNull FrameLayout rootView, @NonNull HomeImageView iv1,
      @NonNull HomeImageView iv2, @NonNull HomeImageView iv3, @NonNull HomeImageView iv4,
      @NonNull RelativeLayout rlDisConn, @NonNull TextView tvShowVpnState,
      @NonNull TextView tvVpnConnCount) {
    this.rootView = rootView;
    this.iv1 = iv1;
    this.iv2 = iv2;
    this.iv3 = iv3;
    this.iv4 = iv4;
    this.rlDisConn = rlDisConn;
    this.tvShowVpnState = tvShowVpnState;
    this.tvVpnConnCount = tvVpnConnCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainCenterButtonBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.iv1;
      // The fields are typed HomeImageView, so a plain ImageView under this id throws
      // ClassCastException at the assignment rather than the missing-view error.
      HomeImageView iv1 = ViewBindings.findChildViewById(rootView, id);
      if (iv1 == null) {
        break missingId;
      }

      id = R.id.iv2;
      HomeImageView iv2 = ViewBindings.findChildViewById(rootView, id);
      if (iv2 == null) {
        break missingId;
      }

      id = R.id.iv3;
      HomeImageView iv3 = ViewBindings.findChildViewById(rootView, id);
      if (iv3 == null) {
        break missingId;
      }

      // Checked after iv3, so with iv3 and iv4 both absent the error names iv3.
      id = R.id.iv4;
      HomeImageView iv4 = ViewBindings.findChildViewById(rootView, id);
      if (iv4 == null) {
        break missingId;
      }

      id = R.id.rl_dis_conn;
      // rl_dis_conn must be a RelativeLayout; a view of any other type fails the same way.
      RelativeLayout rlDisConn = ViewBindings.findChildViewById(rootView, id);
      if (rlDisConn == null) {
        break missingId;
      }

      id = R.id.tv_show_vpn_state;
      TextView tvShowVpnState = ViewBindings.findChildViewById(rootView, id);
      if (tvShowVpnState == null) {
        break missingId;
      }

      // The last required view; construction runs only once all seven have been found.
      id = R.id.tv_vpn_conn_count;
      TextView tvVpnConnCount = ViewBindings.findChildViewById(rootView, id);
      if (tvVpnConnCount == null) {
        break missingId;
      }

      // The root cast expects a FrameLayout, matching the return type of getRoot.
      return new MainCenterButtonBinding((FrameLayout) rootView, iv1, iv2, iv3, iv4, rlDisConn,
          tvShowVpnState, tvVpnConnCount);
    }
    // id holds the first view, in declaration order, that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
