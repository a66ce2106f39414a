/*
 * View binding for the home page. inflate builds the layout, and bind resolves every required
 * child by id into public final fields, failing fast if any is absent. Lookups run in a fixed
 * order. The two included layouts go to MainBottomLayoutBinding and MainCenterButtonBinding as
 * soon as their roots are found, so their children are checked at that point in the sequence.
 * Callers get either a binding with every field set or a NullPointerException naming the first
 * missing view.
 */
package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;

/**
 * Typed references for fragment_main, the home page of MainFragment. The connect button and the
 * membership line are includes, so their views are reached through includeCenterButton and
 * clBottom.
 */
public final class FragmentMainBinding implements ViewBinding {
  /**
   * getRoot returns this typed as LinearLayout, matching the cast made in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNetProbe;

  @NonNull
  public final MainBottomLayoutBinding clBottom;

  @NonNull
  public final TextView currentLine;

  @NonNull
  public final TextView eventTv;

  @NonNull
  public final ImageView homeBannerAd1;

  @NonNull
  public final ImageView homeBannerAd2;

  @NonNull
  public final MainCenterButtonBinding includeCenterButton;

  @NonNull
  public final Toolbar mainToolbar;

  @NonNull
  public final LinearLayout mainTopEventLayout;

  @NonNull
  public final FrameLayout mainTopFl;

  @NonNull
  public final TextView tvNetProbe;

  /**
   * The constructor is private, so bind is the only way to get an instance, and it always passes
   * every field.
   */
  private FragmentMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnNetProbe,
      @NonNull MainBottomLayoutBinding clBottom, @NonNull TextView currentLine,
      @NonNull TextView eventTv, @NonNull ImageView homeBannerAd1, @NonNull ImageView homeBannerAd2,
      @NonNull MainCenterButtonBinding includeCenterButton, @NonNull Toolbar mainToolbar,
      @NonNull LinearLayout mainTopEventLayout, @NonNull FrameLayout mainTopFl,
      @NonNull TextView tvNetProbe) {
    this.rootView = rootView;
    this.btnNetProbe = btnNetProbe;
    this.clBottom = clBottom;
    this.currentLine = currentLine;
    this.eventTv = eventTv;
    this.homeBannerAd1 = homeBannerAd1;
    this.homeBannerAd2 = homeBannerAd2;
    this.includeCenterButton = includeCenterButton;
    this.mainToolbar = mainToolbar;
    this.mainTopEventLayout = mainTopEventLayout;
    this.mainTopFl = mainTopFl;
    this.tvNetProbe = tvNetProbe;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The detached form: with no parent, the root's layout attributes that need a parent are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. It is attached below, and only when asked, so
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.btn_net_probe;
      // findChildViewById searches below the root, not the root itself, at any depth.
      Button btnNetProbe = ViewBindings.findChildViewById(rootView, id);
      if (btnNetProbe == null) {
        break missingId;
      }

      id = R.id.cl_bottom;
      // Kept as a plain View only until its own binding is made just below.
      View clBottom = ViewBindings.findChildViewById(rootView, id);
      if (clBottom == null) {
        break missingId;
      }
      // The include root goes to its own binding. That bind throws for a view missing inside
      // the include before any later id here is checked.
      MainBottomLayoutBinding binding_clBottom = MainBottomLayoutBinding.bind(clBottom);

      id = R.id.current_line;
      TextView currentLine = ViewBindings.findChildViewById(rootView, id);
      if (currentLine == null) {
        break missingId;
      }

      // Order decides the report: with event_tv and main_toolbar both absent, the error names
      // event_tv.
      id = R.id.event_tv;
      TextView eventTv = ViewBindings.findChildViewById(rootView, id);
      if (eventTv == null) {
        break missingId;
      }

      id = R.id.home_banner_ad1;
      // The two banner slots are checked separately; a layout with only one of them fails on the
      // other.
      ImageView homeBannerAd1 = ViewBindings.findChildViewById(rootView, id);
      if (homeBannerAd1 == null) {
        break missingId;
      }

      id = R.id.home_banner_ad2;
      ImageView homeBannerAd2 = ViewBindings.findChildViewById(rootView, id);
      if (homeBannerAd2 == null) {
        break missingId;
      }

      id = R.id.include_center_button;
      View includeCenterButton = ViewBindings.findChildViewById(rootView, id);
      if (includeCenterButton == null) {
        break missingId;
      }
      // Bound like cl_bottom, through its own binding.
      MainCenterButtonBinding binding_includeCenterButton = MainCenterButtonBinding.bind(includeCenterButton);

      // The field is the androidx Toolbar, so a framework Toolbar under this id fails the cast at
      // this assignment.
      id = R.id.main_toolbar;
      Toolbar mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }

      id = R.id.main_top_event_layout;
      LinearLayout mainTopEventLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainTopEventLayout == null) {
        break missingId;
      }

      id = R.id.main_top_fl;
      FrameLayout mainTopFl = ViewBindings.findChildViewById(rootView, id);
      if (mainTopFl == null) {
        break missingId;
      }

      id = R.id.tv_net_probe;
      TextView tvNetProbe = ViewBindings.findChildViewById(rootView, id);
      if (tvNetProbe == null) {
        break missingId;
      }

      // The root cast expects a LinearLayout; any other root type throws ClassCastException here
      // instead of the missing-view error.
      return new FragmentMainBinding((LinearLayout) rootView, btnNetProbe, binding_clBottom,
          currentLine, eventTv, homeBannerAd1, homeBannerAd2, binding_includeCenterButton,
          mainToolbar, mainTopEventLayout, mainTopFl, tvNetProbe);
    }
    // id holds the first view, in declaration order, that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the full package:type/entry form, such as
    // io.ixvabex.shield:id/tv_net_probe.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
