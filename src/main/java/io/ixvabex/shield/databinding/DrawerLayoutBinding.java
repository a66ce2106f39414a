/*
 * The same pattern with a LinearLayout root: bind never searches for child views, so it cannot
 * report a missing id and fails only when the root is not a LinearLayout.
 */
package io.ixvabex.shield.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * The root of drawer_layout, the home drawer included in activity_main. MainFragment and the home
 * find the drawer's views on the activity, so no view but the root is kept here.
 */
public final class DrawerLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private DrawerLayoutBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerLayoutBinding bind(@NonNull View rootView) {
    return new DrawerLayoutBinding((LinearLayout) rootView);
  }
}
