/*
 * Shows a cached banner file through MainFragment.bindBannerShowFile, or hides the image view when
 * there is none.
 */
package io.ixvabex.shield.ui

import android.view.View
import android.widget.ImageView

import java.io.File

private suspend fun bindBannerLoad(cachedFile: File?, imageView: ImageView, fragment: MainFragment) {
    if (cachedFile != null) {
        MainFragment.bindBannerShowFile(
            fragment,
            imageView,
            cachedFile
        )
    } else {
        // GONE, not INVISIBLE, so the missing banner takes no layout space.
        imageView.visibility = View.GONE
    }
}
