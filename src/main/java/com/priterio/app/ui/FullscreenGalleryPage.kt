/*
 * Holds an image list and title; invoking it with a pager page index shows that image zoomable.
 */
package com.priterio.app.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import com.priterio.app.data.ImageRef

/** Renders one gallery image full screen, zoomable. */
internal class FullscreenGalleryPage(
    private val images: List<ImageRef>,
    private val title: String,
) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // The page must index into images, or the lookup throws.
        ZoomableImage(images[page].url, title)
    }
}
