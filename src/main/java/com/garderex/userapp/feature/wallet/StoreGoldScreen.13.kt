/*
 * Renders a fixed-height upload box for deposit images, drawn with a dashed rounded border. The
 * caller owns all the state: it passes the image URIs and an uploading flag, and gets back taps
 * through onAdd and onRemove(index); nothing here changes the list itself. With no images, the
 * whole box is the tap target. Once images exist, adding moves to a trailing tile that stays
 * available while fewer than three images are shown. While uploading, every add path is disabled
 * and shows a spinner instead.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Theme colours aliased for this screen: the accent tints the spinners, the muted surface fills
 * the box, and the outline colour draws both the dashed border and the add tile's solid border.
 */
private val StoreGoldAccent = AppColors.actionGold
private val StoreGoldUploadBg = AppColors.surfaceMuted
private val StoreGoldUploadBorder = AppColors.outline

// Deposit image upload area: a dashed box that either shows a spinner, a hint,
// or a row of the chosen images with remove buttons.
@Composable
private fun DepositImageUploadArea(
    images: List<String>,
    uploadHint: String,
    imageDescription: String,
    testTag: String,
    uploading: Boolean,
    onAdd: () -> Unit,
    onRemove: (Int) -> Unit
) {
    // Clip comes before background and drawBehind, so the fill and the dashed stroke follow the
    // rounded tag shape. Clicks are enabled only while empty and not uploading, so once thumbnails
    // exist, taps on the box outside them do nothing.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(StoreGoldLayout.uploadHeight)
            .clip(AppShapes.tag)
            .background(StoreGoldUploadBg)
            .drawBehind {
                // The corner radius is read from the tag shape's top-start corner, resolved
                // against the current size and density, so the dashes line up with the clip. The
                // stroke is 1dp wide, with 4dp dashes and 4dp gaps.
                drawRoundRect(
                    color = StoreGoldUploadBorder,
                    cornerRadius = CornerRadius(AppShapes.tag.topStart.toPx(size, this)),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(4.dp.toPx(), 4.dp.toPx())
                        )
                    )
                )
            }
            .clickableWhen(enabled = !uploading && images.isEmpty(), onClick = onAdd)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        if (images.isEmpty()) {
            // This is the first upload, with no thumbnail yet: the spinner replaces the hint, and
            // the disabled box click blocks a second pick.
            if (uploading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progress),
                    color = StoreGoldAccent,
                    strokeWidth = AppBorders.progress
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "+",
                        color = wTextHint,
                        style = AppTypography.largeSymbol,
                        fontWeight = FontWeight.Light
                    )
                    Text(
                        text = uploadHint,
                        color = wTextGray,
                        lineHeight = AppTypography.hint.lineHeight,
                        style = AppTypography.hint
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(AppSpacing.compact),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The index sent to onRemove is the position in the current list. The content
                // description appends a 1-based number with no separator, so a description of
                // "Image" at index 0 gives "Image1".
                images.forEachIndexed { index, uri ->
                    Box(
                        modifier = Modifier.size(68.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = uri,
                            contentDescription = imageDescription + (index + 1),
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(AppShapes.tag)
                        )
                        // The remove badge sits over the thumbnail's top-end corner. Its click has
                        // no uploading check, so images can still be removed while an upload is
                        // running.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(18.dp)
                                .clip(AppShapes.card)
                                .background(Color(0xCC000000))
                                .noRippleClickable { onRemove(index) },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "×",
                                color = Color.White,
                                style = AppTypography.symbol
                            )
                        }
                    }
                }
                // The add tile appears only below three images: with two images it shows, and at
                // three it is gone, so this UI offers no way to add a fourth.
                if (images.size < 3) {
                    // The tile's click is disabled during upload, which matches the outer box so
                    // that only one add can be in flight from this view.
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .border(
                                AppBorders.standard,
                                StoreGoldUploadBorder,
                                AppShapes.tag
                            )
                            .clickableWhen(enabled = !uploading, onClick = onAdd),
                        contentAlignment = Alignment.Center
                    ) {
                        // During an upload the tile swaps its plus sign for a spinner, so the new
                        // image's slot shows progress where it will appear.
                        if (uploading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(AppSizes.progressButton),
                                color = StoreGoldAccent,
                                strokeWidth = AppBorders.progress
                            )
                        } else {
                            Text(
                                text = "+",
                                color = wTextHint,
                                style = AppTypography.largeSymbol,
                                fontWeight = FontWeight.Light
                            )
                        }
                    }
                }
            }
        }
    }
}
