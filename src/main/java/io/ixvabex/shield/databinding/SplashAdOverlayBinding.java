/*
 * Wraps the overlay's inflated root in a view binding with no other members; bind stores the view,
 * and getRoot returns that same instance.
 */
package io.ixvabex.shield.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * The root of splash_ad_overlay, the cached splash ad over the start screen of activity_main. The
 * root starts hidden.
 */
public final class SplashAdOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private SplashAdOverlayBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashAdOverlayBinding bind(@NonNull View rootView) {
    // Throws ClassCastException when the view passed in is not a FrameLayout.
    return new SplashAdOverlayBinding((FrameLayout) rootView);
  }
}
