package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;
import io.ixvabex.shield.ui.UserProfileView;

/**
 * Typed references for drawer_layout, the home drawer included in activity_main: the account
 * header MainFragment fills (it finds these views on its activity) and one entry per screen the
 * home opens from the drawer.
 */
public final class DrawerLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final UserProfileView accountProfile;

  @NonNull
  public final TextView drawerFreeTrial;

  @NonNull
  public final TextView drawerHelp;

  @NonNull
  public final Button drawerInputReferrerID;

  @NonNull
  public final TextView drawerLogin;

  @NonNull
  public final LinearLayout drawerNotify;

  @NonNull
  public final TextView drawerOnline;

  @NonNull
  public final TextView drawerPlay;

  @NonNull
  public final TextView drawerPurchase;

  @NonNull
  public final TextView drawerRecommend;

  @NonNull
  public final TextView drawerUnreadCount;

  @NonNull
  public final TextView tvExpiredDate;

  @NonNull
  public final TextView userAccountName;

  @NonNull
  public final TextView userGid;

  private DrawerLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull UserProfileView accountProfile, @NonNull TextView drawerFreeTrial,
      @NonNull TextView drawerHelp, @NonNull Button drawerInputReferrerID,
      @NonNull TextView drawerLogin, @NonNull LinearLayout drawerNotify,
      @NonNull TextView drawerOnline, @NonNull TextView drawerPlay,
      @NonNull TextView drawerPurchase, @NonNull TextView drawerRecommend,
      @NonNull TextView drawerUnreadCount, @NonNull TextView tvExpiredDate,
      @NonNull TextView userAccountName, @NonNull TextView userGid) {
    this.rootView = rootView;
    this.accountProfile = accountProfile;
    this.drawerFreeTrial = drawerFreeTrial;
    this.drawerHelp = drawerHelp;
    this.drawerInputReferrerID = drawerInputReferrerID;
    this.drawerLogin = drawerLogin;
    this.drawerNotify = drawerNotify;
    this.drawerOnline = drawerOnline;
    this.drawerPlay = drawerPlay;
    this.drawerPurchase = drawerPurchase;
    this.drawerRecommend = drawerRecommend;
    this.drawerUnreadCount = drawerUnreadCount;
    this.tvExpiredDate = tvExpiredDate;
    this.userAccountName = userAccountName;
    this.userGid = userGid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. It is attached below, and only when asked, so
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.drawer_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.account_profile;
      UserProfileView accountProfile = ViewBindings.findChildViewById(rootView, id);
      if (accountProfile == null) {
        break missingId;
      }

      id = R.id.drawer_free_trial;
      TextView drawerFreeTrial = ViewBindings.findChildViewById(rootView, id);
      if (drawerFreeTrial == null) {
        break missingId;
      }

      id = R.id.drawer_help;
      TextView drawerHelp = ViewBindings.findChildViewById(rootView, id);
      if (drawerHelp == null) {
        break missingId;
      }

      id = R.id.drawer_input_referrerID;
      Button drawerInputReferrerID = ViewBindings.findChildViewById(rootView, id);
      if (drawerInputReferrerID == null) {
        break missingId;
      }

      id = R.id.drawer_login;
      TextView drawerLogin = ViewBindings.findChildViewById(rootView, id);
      if (drawerLogin == null) {
        break missingId;
      }

      id = R.id.drawer_notify;
      LinearLayout drawerNotify = ViewBindings.findChildViewById(rootView, id);
      if (drawerNotify == null) {
        break missingId;
      }

      id = R.id.drawer_online;
      TextView drawerOnline = ViewBindings.findChildViewById(rootView, id);
      if (drawerOnline == null) {
        break missingId;
      }

      id = R.id.drawer_play;
      TextView drawerPlay = ViewBindings.findChildViewById(rootView, id);
      if (drawerPlay == null) {
        break missingId;
      }

      id = R.id.drawer_purchase;
      TextView drawerPurchase = ViewBindings.findChildViewById(rootView, id);
      if (drawerPurchase == null) {
        break missingId;
      }

      id = R.id.drawer_recommend;
      TextView drawerRecommend = ViewBindings.findChildViewById(rootView, id);
      if (drawerRecommend == null) {
        break missingId;
      }

      id = R.id.drawer_unread_count;
      TextView drawerUnreadCount = ViewBindings.findChildViewById(rootView, id);
      if (drawerUnreadCount == null) {
        break missingId;
      }

      id = R.id.tv_expired_date;
      TextView tvExpiredDate = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiredDate == null) {
        break missingId;
      }

      id = R.id.user_account_name;
      TextView userAccountName = ViewBindings.findChildViewById(rootView, id);
      if (userAccountName == null) {
        break missingId;
      }

      id = R.id.user_gid;
      TextView userGid = ViewBindings.findChildViewById(rootView, id);
      if (userGid == null) {
        break missingId;
      }

      return new DrawerLayoutBinding((LinearLayout) rootView, accountProfile, drawerFreeTrial,
          drawerHelp, drawerInputReferrerID, drawerLogin, drawerNotify, drawerOnline, drawerPlay,
          drawerPurchase, drawerRecommend, drawerUnreadCount, tvExpiredDate, userAccountName,
          userGid);
    }
    // id holds the first view, in declaration order, that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
