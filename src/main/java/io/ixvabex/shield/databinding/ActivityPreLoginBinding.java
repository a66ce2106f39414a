/*
 * Holds typed references to the views of the activity_pre_login layout: a login button, a register
 * button and a toolbar under a root LinearLayout that is exposed again as perLoginRoot. The
 * inflate overloads inflate the layout and call bind. bind casts the root first, then finds each
 * child by id, and throws a NullPointerException naming the first id that cannot be found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;

public final class ActivityPreLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout perLoginRoot;

  @NonNull
  public final Button preLoginBtnLogin;

  @NonNull
  public final Button preLoginBtnRegister;

  @NonNull
  public final Toolbar preLoginToolbar;

  /**
   * Only bind constructs instances, and only once all three children are found.
   */
  private ActivityPreLoginBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout perLoginRoot, @NonNull Button preLoginBtnLogin,
      @NonNull Button preLoginBtnRegister, @NonNull Toolbar preLoginToolbar) {
    this.rootView = rootView;
    this.perLoginRoot = perLoginRoot;
    this.preLoginBtnLogin = preLoginBtnLogin;
    this.preLoginBtnRegister = preLoginBtnRegister;
    this.preLoginToolbar = preLoginToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater returns the layout root and does not attach it; attaching is
    // done by hand below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_pre_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreLoginBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      // The cast happens before any lookup, so a root of another type fails with a
      // ClassCastException whatever its children are.
      LinearLayout perLoginRoot = (LinearLayout) rootView;

      id = R.id.pre_login_btn_login;
      Button preLoginBtnLogin = ViewBindings.findChildViewById(rootView, id);
      if (preLoginBtnLogin == null) {
        break missingId;
      }

      id = R.id.pre_login_btn_register;
      Button preLoginBtnRegister = ViewBindings.findChildViewById(rootView, id);
      if (preLoginBtnRegister == null) {
        break missingId;
      }

      id = R.id.pre_login_toolbar;
      Toolbar preLoginToolbar = ViewBindings.findChildViewById(rootView, id);
      if (preLoginToolbar == null) {
        break missingId;
      }

      return new ActivityPreLoginBinding((LinearLayout) rootView, perLoginRoot, preLoginBtnLogin,
          preLoginBtnRegister, preLoginToolbar);
    }
    // If the register button is missing, the login check has already passed and id holds
    // pre_login_btn_register's id, whose resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
