package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;

/**
 * Typed references for splash_ad_overlay, the cached splash ad over the start screen of
 * activity_main. The root starts hidden.
 */
public final class SplashAdOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView splashAdImage;

  private SplashAdOverlayBinding(@NonNull FrameLayout rootView, @NonNull ImageView splashAdImage) {
    this.rootView = rootView;
    this.splashAdImage = splashAdImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashAdOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashAdOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. It is attached below, and only when asked, so
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.splash_ad_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashAdOverlayBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.splash_ad_image;
      ImageView splashAdImage = ViewBindings.findChildViewById(rootView, id);
      if (splashAdImage == null) {
        break missingId;
      }

      return new SplashAdOverlayBinding((FrameLayout) rootView, splashAdImage);
    }
    // id holds the first view, in declaration order, that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
