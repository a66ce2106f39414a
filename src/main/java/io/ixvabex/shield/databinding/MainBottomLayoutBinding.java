/*
 * Binding for the membership row. It is offered only through bind, with no inflate, and
 * FragmentMainBinding.bind builds it from the cl_bottom include root. It checks go_purchase, then
 * user_account_info, before wrapping both with the root.
 */
package io.ixvabex.shield.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;

/**
 * Typed references for main_bottom_layout, the membership line included in fragment_main.
 */
public final class MainBottomLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button goPurchase;

  @NonNull
  public final TextView userAccountInfo;

  private MainBottomLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button goPurchase,
      @NonNull TextView userAccountInfo) {
    this.rootView = rootView;
    this.goPurchase = goPurchase;
    this.userAccountInfo = userAccountInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBottomLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.go_purchase;
      // A view with this id that is not a Button throws ClassCastException at this assignment.
      Button goPurchase = ViewBindings.findChildViewById(rootView, id);
      if (goPurchase == null) {
        break missingId;
      }

      id = R.id.user_account_info;
      TextView userAccountInfo = ViewBindings.findChildViewById(rootView, id);
      if (userAccountInfo == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new MainBottomLayoutBinding((LinearLayout) rootView, goPurchase, userAccountInfo);
    }
    // id holds the first view, in declaration order, that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    // With both views absent, the message names go_purchase, the first one checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
