/*
 * Glide loads the cached file into the image view with the fragment's context; a null file leaves
 * the view unchanged.
 */
package io.ixvabex.shield.ui

import android.widget.ImageView

import com.bumptech.glide.Glide

import java.io.File

private suspend fun loadImageCached(
    cachedFile: File?,
    fragment: MainFragment,
    imageView: ImageView
) {
    if (cachedFile != null) {
        Glide.with(fragment.requireContext())
            .load(cachedFile)
            .into(imageView)
    }
}
