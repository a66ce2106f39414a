/*
 * Holds typed references to the views of the activity_main layout, so callers reach them through
 * fields instead of repeated lookups. Either inflate overload inflates the layout and hands its
 * root to bind, and bind can also be called directly on a root that is already inflated. bind
 * resolves each required view by id in a fixed order and wraps the three included sublayouts in
 * their own binding objects. It builds an instance only when every lookup succeeded; the first id
 * that cannot be found ends binding with a NullPointerException naming it.
 */
package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import io.ixvabex.shield.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root of the inflated layout, exposed only through getRoot; bind also stores this same
   * object in mainFl, so both refer to one FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView closeUpdateTip;

  @NonNull
  public final DrawerLayoutBinding drawerFragment;

  @NonNull
  public final FrameLayout drawerSlideLayout;

  @NonNull
  public final CardView mainCardUpdateLayout;

  @NonNull
  public final DrawerLayout mainDrawerLayout;

  @NonNull
  public final FrameLayout mainFl;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final ViewPager mainListView;

  @NonNull
  public final RelativeLayout mainReLayout;

  @NonNull
  public final FrameLayout mainUpdateFrame;

  @NonNull
  public final RelativeLayout mainUpdateLayout;

  @NonNull
  public final ProgressBar progressDownload;

  @NonNull
  public final TextView progressTipTv;

  @NonNull
  public final TextView progressTv;

  @NonNull
  public final SplashAdOverlayBinding splashAdOverlay;

  @NonNull
  public final ActivitySplashBinding splashLayout;

  @NonNull
  public final TextView updateTv;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ImageView closeUpdateTip,
      @NonNull DrawerLayoutBinding drawerFragment, @NonNull FrameLayout drawerSlideLayout,
      @NonNull CardView mainCardUpdateLayout, @NonNull DrawerLayout mainDrawerLayout,
      @NonNull FrameLayout mainFl, @NonNull RelativeLayout mainLayout,
      @NonNull ViewPager mainListView, @NonNull RelativeLayout mainReLayout,
      @NonNull FrameLayout mainUpdateFrame, @NonNull RelativeLayout mainUpdateLayout,
      @NonNull ProgressBar progressDownload, @NonNull TextView progressTipTv,
      @NonNull TextView progressTv, @NonNull SplashAdOverlayBinding splashAdOverlay,
      @NonNull ActivitySplashBinding splashLayout, @NonNull TextView updateTv) {
    this.rootView = rootView;
    this.closeUpdateTip = closeUpdateTip;
    this.drawerFragment = drawerFragment;
    this.drawerSlideLayout = drawerSlideLayout;
    this.mainCardUpdateLayout = mainCardUpdateLayout;
    this.mainDrawerLayout = mainDrawerLayout;
    this.mainFl = mainFl;
    this.mainLayout = mainLayout;
    this.mainListView = mainListView;
    this.mainReLayout = mainReLayout;
    this.mainUpdateFrame = mainUpdateFrame;
    this.mainUpdateLayout = mainUpdateLayout;
    this.progressDownload = progressDownload;
    this.progressTipTv = progressTipTv;
    this.progressTv = progressTv;
    this.splashAdOverlay = splashAdOverlay;
    this.splashLayout = splashLayout;
    this.updateTv = updateTv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the caller must place getRoot() into a
   * hierarchy itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the inflated root rather than the parent; the
    // parent, when given, still supplies layout params for the root, and attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent, or addView is called on null and throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of the checks below decides which id is reported: if both progress_tv and update_tv
   * are absent, progress_tv is met first and is the one named in the exception.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.close_update_tip;
      ImageView closeUpdateTip = ViewBindings.findChildViewById(rootView, id);
      if (closeUpdateTip == null) {
        break missingId;
      }

      id = R.id.drawer_fragment;
      View drawerFragment = ViewBindings.findChildViewById(rootView, id);
      if (drawerFragment == null) {
        break missingId;
      }
      // Any exception thrown by the nested bind escapes this method as is, before any of the later
      // ids are checked.
      DrawerLayoutBinding binding_drawerFragment = DrawerLayoutBinding.bind(drawerFragment);

      id = R.id.drawer_slide_layout;
      FrameLayout drawerSlideLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerSlideLayout == null) {
        break missingId;
      }

      id = R.id.main_card_update_layout;
      CardView mainCardUpdateLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainCardUpdateLayout == null) {
        break missingId;
      }

      id = R.id.main_drawer_layout;
      DrawerLayout mainDrawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainDrawerLayout == null) {
        break missingId;
      }

      // mainFl is the root itself rather than a child found by id, so it needs no lookup; a root
      // that is not a FrameLayout fails here with a ClassCastException instead of the missing-view
      // error.
      FrameLayout mainFl = (FrameLayout) rootView;

      id = R.id.main_layout;
      RelativeLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.main_list_view;
      ViewPager mainListView = ViewBindings.findChildViewById(rootView, id);
      if (mainListView == null) {
        break missingId;
      }

      id = R.id.main_re_layout;
      RelativeLayout mainReLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainReLayout == null) {
        break missingId;
      }

      id = R.id.main_update_frame;
      FrameLayout mainUpdateFrame = ViewBindings.findChildViewById(rootView, id);
      if (mainUpdateFrame == null) {
        break missingId;
      }

      id = R.id.main_update_layout;
      RelativeLayout mainUpdateLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainUpdateLayout == null) {
        break missingId;
      }

      id = R.id.progress_download;
      ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.progress_tip_tv;
      TextView progressTipTv = ViewBindings.findChildViewById(rootView, id);
      if (progressTipTv == null) {
        break missingId;
      }

      id = R.id.progress_tv;
      TextView progressTv = ViewBindings.findChildViewById(rootView, id);
      if (progressTv == null) {
        break missingId;
      }

      id = R.id.splash_ad_overlay;
      View splashAdOverlay = ViewBindings.findChildViewById(rootView, id);
      if (splashAdOverlay == null) {
        break missingId;
      }
      // The splash overlay and splash layout are included layouts like the drawer, each turned
      // into its own binding right after its null check.
      SplashAdOverlayBinding binding_splashAdOverlay = SplashAdOverlayBinding.bind(splashAdOverlay);

      id = R.id.splash_layout;
      View splashLayout = ViewBindings.findChildViewById(rootView, id);
      if (splashLayout == null) {
        break missingId;
      }
      ActivitySplashBinding binding_splashLayout = ActivitySplashBinding.bind(splashLayout);

      id = R.id.update_tv;
      TextView updateTv = ViewBindings.findChildViewById(rootView, id);
      if (updateTv == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, closeUpdateTip,
          binding_drawerFragment, drawerSlideLayout, mainCardUpdateLayout, mainDrawerLayout,
          mainFl, mainLayout, mainListView, mainReLayout, mainUpdateFrame, mainUpdateLayout,
          progressDownload, progressTipTv, progressTv, binding_splashAdOverlay, binding_splashLayout,
          updateTv);
    }
    // Reached only by a break; getResourceName turns the numeric id into its full
    // package:type/entry name so the message shows a readable id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
