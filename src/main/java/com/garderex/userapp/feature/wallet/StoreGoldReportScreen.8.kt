/*
 * Shows a full-screen dimmed overlay with one image from a list of URLs, plus a position counter
 * when the list has more than one. Tapping the backdrop calls onDismiss, while taps on the image
 * itself are absorbed. The shown index is held in local state that starts at initialIndex.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
private fun ReportImagePreviewOverlay(
    urls: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // Keyed on urls and initialIndex, so passing a new list or start index resets the position
    // instead of keeping the old one.
    var currentIndex by remember(urls, initialIndex) { mutableStateOf(initialIndex) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000))
            .noRippleClickable(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // An out-of-range index falls back to the first URL, so initialIndex 5 with three URLs
        // shows urls[0]. urls must not be empty, because first() throws on an empty list.
        val displayUrl = if (currentIndex in urls.indices) urls[currentIndex] else urls.first()

        AsyncImage(
            model = displayUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.large)
                // Swallows taps on the image so they do not dismiss the overlay.
                .noRippleClickable { },
            contentScale = ContentScale.Fit
        )

        // The counter shows a 1-based position, so index 0 of three images reads "1/3".
        if (urls.size > 1) {
            Text(
                text = "${currentIndex + 1}/${urls.size}",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 48.dp),
                color = Color.White,
                style = AppTypography.body
            )
        }

    }
}
