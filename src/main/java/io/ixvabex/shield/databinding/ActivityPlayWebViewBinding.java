/*
 * Holds typed references to the views of the activity_play_web_view layout: a WebView and a
 * toolbar under a root LinearLayout that is exposed again as webViewRoot. inflate inflates the
 * layout and hands its root to bind. bind finds both children by id and throws a
 * NullPointerException naming the first one missing.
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

import io.ixvabex.shield.R;

public final class ActivityPlayWebViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView play2WebViewLayout;

  @NonNull
  public final Toolbar toolbarWebview;

  @NonNull
  public final LinearLayout webViewRoot;

  /**
   * Private, and called only by bind after both lookups succeed.
   */
  private ActivityPlayWebViewBinding(@NonNull LinearLayout rootView,
      @NonNull WebView play2WebViewLayout, @NonNull Toolbar toolbarWebview,
      @NonNull LinearLayout webViewRoot) {
    this.rootView = rootView;
    this.play2WebViewLayout = play2WebViewLayout;
    this.toolbarWebview = toolbarWebview;
    this.webViewRoot = webViewRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned root is the layout itself; with attachToParent
    // true, the parent must not be null.
    View root = inflater.inflate(R.layout.activity_play_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayWebViewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.play2_web_view_layout;
      WebView play2WebViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (play2WebViewLayout == null) {
        break missingId;
      }

      id = R.id.toolbar_webview;
      Toolbar toolbarWebview = ViewBindings.findChildViewById(rootView, id);
      if (toolbarWebview == null) {
        break missingId;
      }

      // The root cast comes after both lookups, so it fails with a ClassCastException only when
      // both children were found but the root is not a LinearLayout.
      LinearLayout webViewRoot = (LinearLayout) rootView;

      return new ActivityPlayWebViewBinding((LinearLayout) rootView, play2WebViewLayout,
          toolbarWebview, webViewRoot);
    }
    // getResourceName gives a readable name for the id that stopped binding, which goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
