/*
 * Wraps the user_login_layout resource in a holder with typed fields, so callers reach the login
 * form without repeated view lookups. Callers either inflate the layout with one of the inflate
 * methods or pass an already inflated root to bind. Both paths end in bind, which looks up each
 * required child by ID and builds the holder through the private constructor. The root must be a
 * LinearLayout and all six looked-up children must exist; otherwise bind throws rather than return
 * a partly filled holder.
 */
package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.ixvabex.shield.R;

public final class UserLoginLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnLogin;

  /**
   * Same object as the root view; bind assigns the cast root to both this field and rootView.
   */
  @NonNull
  public final LinearLayout llUserLoginRoot;

  @NonNull
  public final AppCompatEditText tieLoginPassword;

  @NonNull
  public final TextInputEditText tieLoginUsername;

  @NonNull
  public final TextInputLayout tilLoginName;

  @NonNull
  public final TextInputLayout tilLoginPassword;

  @NonNull
  public final TextView tvRegisterAccount;

  /**
   * Only bind calls this, and only after every lookup succeeded, so each field is set once to a
   * non-null view.
   */
  private UserLoginLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView btnLogin,
      @NonNull LinearLayout llUserLoginRoot, @NonNull AppCompatEditText tieLoginPassword,
      @NonNull TextInputEditText tieLoginUsername, @NonNull TextInputLayout tilLoginName,
      @NonNull TextInputLayout tilLoginPassword, @NonNull TextView tvRegisterAccount) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.llUserLoginRoot = llUserLoginRoot;
    this.tieLoginPassword = tieLoginPassword;
    this.tieLoginUsername = tieLoginUsername;
    this.tilLoginName = tilLoginName;
    this.tilLoginPassword = tilLoginPassword;
    this.tvRegisterAccount = tvRegisterAccount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserLoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent layout params and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserLoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the parent's layout params but leaves attaching to the next step, so
    // bind always receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.user_login_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserLoginLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID that was
    // not found, so the exception below can name it.
    missingId: {
      id = R.id.btn_login;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      // The root itself fills this field and is not searched for; a root that is not a
      // LinearLayout fails here with ClassCastException.
      LinearLayout llUserLoginRoot = (LinearLayout) rootView;

      id = R.id.tie_login_password;
      AppCompatEditText tieLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (tieLoginPassword == null) {
        break missingId;
      }

      id = R.id.tie_login_username;
      TextInputEditText tieLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (tieLoginUsername == null) {
        break missingId;
      }

      id = R.id.til_login_name;
      TextInputLayout tilLoginName = ViewBindings.findChildViewById(rootView, id);
      if (tilLoginName == null) {
        break missingId;
      }

      id = R.id.til_login_password;
      TextInputLayout tilLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilLoginPassword == null) {
        break missingId;
      }

      id = R.id.tv_register_account;
      TextView tvRegisterAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvRegisterAccount == null) {
        break missingId;
      }

      return new UserLoginLayoutBinding((LinearLayout) rootView, btnLogin, llUserLoginRoot,
          tieLoginPassword, tieLoginUsername, tilLoginName, tilLoginPassword, tvRegisterAccount);
    }
    // Example: if tv_register_account is absent, id still holds R.id.tv_register_account, and the
    // message ends with its full resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
