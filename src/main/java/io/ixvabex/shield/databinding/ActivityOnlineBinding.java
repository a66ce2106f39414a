/*
 * Holds typed references to the views of the activity_online layout: a toolbar, a Lottie animation
 * view and a WebView, under a root LinearLayout. inflate inflates the layout and passes its root
 * to bind. bind casts the root, then looks up the three children in turn, and throws a
 * NullPointerException naming the first one that is missing.
 */
package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import io.ixvabex.shield.R;

public final class ActivityOnlineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout onlineRoot;

  @NonNull
  public final Toolbar onlineToolbar;

  @NonNull
  public final LottieAnimationView serverLoading;

  @NonNull
  public final WebView webview;

  /**
   * Reachable only from bind, which supplies rootView twice, as the root and as onlineRoot.
   */
  private ActivityOnlineBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout onlineRoot,
      @NonNull Toolbar onlineToolbar, @NonNull LottieAnimationView serverLoading,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.onlineRoot = onlineRoot;
    this.onlineToolbar = onlineToolbar;
    this.serverLoading = serverLoading;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnlineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root as the return value; a true attachToParent then needs
    // a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_online, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnlineBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root of the wrong type fails with a
      // ClassCastException even when every child is present.
      LinearLayout onlineRoot = (LinearLayout) rootView;

      id = R.id.online_toolbar;
      Toolbar onlineToolbar = ViewBindings.findChildViewById(rootView, id);
      if (onlineToolbar == null) {
        break missingId;
      }

      id = R.id.server_loading;
      LottieAnimationView serverLoading = ViewBindings.findChildViewById(rootView, id);
      if (serverLoading == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ActivityOnlineBinding((LinearLayout) rootView, onlineRoot, onlineToolbar,
          serverLoading, webview);
    }
    // The numeric id is converted with getResourceName so the exception names the missing view
    // rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
