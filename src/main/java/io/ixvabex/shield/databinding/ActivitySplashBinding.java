/*
 * Root-only binding: bind casts the given view to FrameLayout and stores it without looking up any
 * children. Its only failure is a ClassCastException for a root of another type.
 */
package io.ixvabex.shield.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * The root of activity_splash, the start screen included in activity_main (it also hosts the
 * first-run guide, which the home finds by id).
 */
public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActivitySplashBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    return new ActivitySplashBinding((FrameLayout) rootView);
  }
}
