/*
 * Holds typed references to the views of the activity_notify layout. The inflate overloads inflate
 * the layout and pass its root to bind. bind looks up each required child by id, treats the root
 * itself as notifyRootView, and throws a NullPointerException naming the first id it cannot find,
 * so an instance exists only when every view is present.
 */
package io.ixvabex.shield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.ixvabex.shield.R;

public final class ActivityNotifyBinding implements ViewBinding {
  /**
   * The same LinearLayout object is also stored in notifyRootView by bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout linearNoData;

  @NonNull
  public final Toolbar notifyPageToolbar;

  @NonNull
  public final LinearLayout notifyRootView;

  @NonNull
  public final RecyclerView recyclerviewNotify;

  @NonNull
  public final SwipeRefreshLayout refreshNotifyList;

  /**
   * Only bind calls this, after all lookups have succeeded.
   */
  private ActivityNotifyBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearNoData, @NonNull Toolbar notifyPageToolbar,
      @NonNull LinearLayout notifyRootView, @NonNull RecyclerView recyclerviewNotify,
      @NonNull SwipeRefreshLayout refreshNotifyList) {
    this.rootView = rootView;
    this.linearNoData = linearNoData;
    this.notifyPageToolbar = notifyPageToolbar;
    this.notifyRootView = notifyRootView;
    this.recyclerviewNotify = recyclerviewNotify;
    this.refreshNotifyList = refreshNotifyList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed on purpose so the returned view is the layout root; attaching, if asked for,
    // happens on the next lines.
    View root = inflater.inflate(R.layout.activity_notify, parent, false);
    // attachToParent set to true with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotifyBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.linear_no_data;
      LinearLayout linearNoData = ViewBindings.findChildViewById(rootView, id);
      if (linearNoData == null) {
        break missingId;
      }

      id = R.id.notify_page_toolbar;
      Toolbar notifyPageToolbar = ViewBindings.findChildViewById(rootView, id);
      if (notifyPageToolbar == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a LinearLayout throws a
      // ClassCastException at this point, after the first two lookups have passed.
      LinearLayout notifyRootView = (LinearLayout) rootView;

      id = R.id.recyclerview_notify;
      RecyclerView recyclerviewNotify = ViewBindings.findChildViewById(rootView, id);
      if (recyclerviewNotify == null) {
        break missingId;
      }

      id = R.id.refresh_notify_list;
      SwipeRefreshLayout refreshNotifyList = ViewBindings.findChildViewById(rootView, id);
      if (refreshNotifyList == null) {
        break missingId;
      }

      return new ActivityNotifyBinding((LinearLayout) rootView, linearNoData, notifyPageToolbar,
          notifyRootView, recyclerviewNotify, refreshNotifyList);
    }
    // With linear_no_data present but notify_page_toolbar absent, id still holds the toolbar's id
    // here, and that name ends up in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
