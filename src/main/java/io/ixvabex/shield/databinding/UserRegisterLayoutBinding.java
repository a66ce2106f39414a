/*
 * Wraps the user_register_layout resource in a holder with typed fields for the registration form:
 * two text inputs with their wrapping layouts, a register button, a login link and an agreement
 * text. Callers either inflate the layout or pass an inflated root to bind, and both paths end in
 * bind. There, each required child is looked up by ID, and the holder is built through the private
 * constructor only once all seven are present. The root must be a FrameLayout; a missing child
 * ends in an exception that names the absent ID.
 */
package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import io.ixvabex.shield.R;

public final class UserRegisterLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnRegister;

  /**
   * Same object as the root view, because bind casts the root and passes it for both this field
   * and rootView.
   */
  @NonNull
  public final FrameLayout llUserRegisterRoot;

  @NonNull
  public final AppCompatEditText tieRegisterPassword;

  @NonNull
  public final AppCompatEditText tieRegisterUsername;

  @NonNull
  public final TextInputLayout tilRegisterName;

  @NonNull
  public final TextInputLayout tilRegisterPassword;

  @NonNull
  public final TextView tvLoginAccount;

  @NonNull
  public final TextView tvRegisterAgreement;

  /**
   * Reached only from bind after all lookups succeed, so no field is ever left null.
   */
  private UserRegisterLayoutBinding(@NonNull FrameLayout rootView, @NonNull TextView btnRegister,
      @NonNull FrameLayout llUserRegisterRoot, @NonNull AppCompatEditText tieRegisterPassword,
      @NonNull AppCompatEditText tieRegisterUsername, @NonNull TextInputLayout tilRegisterName,
      @NonNull TextInputLayout tilRegisterPassword, @NonNull TextView tvLoginAccount,
      @NonNull TextView tvRegisterAgreement) {
    this.rootView = rootView;
    this.btnRegister = btnRegister;
    this.llUserRegisterRoot = llUserRegisterRoot;
    this.tieRegisterPassword = tieRegisterPassword;
    this.tieRegisterUsername = tieRegisterUsername;
    this.tilRegisterName = tilRegisterName;
    this.tilRegisterPassword = tilRegisterPassword;
    this.tvLoginAccount = tvLoginAccount;
    this.tvRegisterAgreement = tvRegisterAgreement;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserRegisterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root carries no parent layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserRegisterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets the parent supply layout params without attaching. Adding the view
    // in the next step keeps bind working on the layout's own root instead of the parent that
    // inflate would return on attach.
    View root = inflater.inflate(R.layout.user_register_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserRegisterLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A lookup that returns null breaks out of this labeled block with id still set to the ID
    // being searched, which the error message below then reports.
    missingId: {
      id = R.id.btn_register;
      TextView btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      // The root fills this field directly, without a lookup; a root that is not a FrameLayout
      // throws ClassCastException here.
      FrameLayout llUserRegisterRoot = (FrameLayout) rootView;

      id = R.id.tie_register_password;
      AppCompatEditText tieRegisterPassword = ViewBindings.findChildViewById(rootView, id);
      if (tieRegisterPassword == null) {
        break missingId;
      }

      id = R.id.tie_register_username;
      AppCompatEditText tieRegisterUsername = ViewBindings.findChildViewById(rootView, id);
      if (tieRegisterUsername == null) {
        break missingId;
      }

      id = R.id.til_register_name;
      TextInputLayout tilRegisterName = ViewBindings.findChildViewById(rootView, id);
      if (tilRegisterName == null) {
        break missingId;
      }

      id = R.id.til_register_password;
      TextInputLayout tilRegisterPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilRegisterPassword == null) {
        break missingId;
      }

      id = R.id.tv_login_account;
      TextView tvLoginAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginAccount == null) {
        break missingId;
      }

      id = R.id.tv_register_agreement;
      TextView tvRegisterAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvRegisterAgreement == null) {
        break missingId;
      }

      // The root is passed twice, once as the binding root and once as llUserRegisterRoot.
      return new UserRegisterLayoutBinding((FrameLayout) rootView, btnRegister, llUserRegisterRoot,
          tieRegisterPassword, tieRegisterUsername, tilRegisterName, tilRegisterPassword,
          tvLoginAccount, tvRegisterAgreement);
    }
    // Example: if tv_register_agreement is missing, id still holds R.id.tv_register_agreement, so
    // the message ends with its package:type/entry resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
