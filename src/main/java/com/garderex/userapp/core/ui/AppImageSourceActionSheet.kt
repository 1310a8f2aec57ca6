/*
 * Shows a bottom action sheet over a backdrop that fills its parent, offering a camera option and
 * an album option plus a cancel row. An outer AnimatedVisibility fades the whole layer while a
 * nested one slides the sheet in and out from below, both with the same duration so they finish
 * together. All sizes come from AppImageSourceSheetLayout and are measured under a rescaled
 * LocalDensity, so dp values follow the design width instead of the device. Backdrop and cancel
 * taps call onDismiss, while each option calls only its own callback, so hiding the sheet is
 * always up to the caller flipping visible.
 */
package com.garderex.userapp.core.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_image_source_camera_vector
import userapp.shared.generated.resources.figma_image_source_gallery_vector

/**
 * Both animations are keyed on visible; after it turns false the content stays composed until the
 * exit animations end, so callbacks can still fire during that window.
 */
@Composable
fun AppImageSourceActionSheet(
    visible: Boolean,
    title: String,
    onTakePhoto: () -> Unit,
    onChooseAlbum: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    tags: AppImageSourceSheetTags = AppImageSourceSheetTags()
) {
    // The caller's modifier gets fillMaxSize, so the faded layer covers the whole parent and not
    // just the sheet.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(durationMillis = APP_IMAGE_SOURCE_ANIMATION_MS)),
        exit = fadeOut(animationSpec = tween(durationMillis = APP_IMAGE_SOURCE_ANIMATION_MS))
    ) {
        // The real density is read here, outside the provider, so designDensity is always derived
        // from the device value and never from an already scaled one.
        val density = LocalDensity.current
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Scale the density so the sheet keeps its design proportions at any screen width.
            val designScale = appDesignWidthScale(maxWidth, AppImageSourceSheetLayout.DesignWidth)
            // Keyed on both inputs, so a rotation or width change that alters designScale yields a
            // new density on the next composition.
            val designDensity = remember(density, designScale) {
                appDesignDensity(density, designScale)
            }
            // Everything below, including the fixed 22.dp icon size and the divider offsets, is
            // converted to pixels with designDensity.
            CompositionLocalProvider(LocalDensity provides designDensity) {
                // The backdrop is the dismiss target, and BottomCenter pins the sheet to the
                // bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(APP_FIGMA_BACKDROP)
                        .sheetClickable(onClick = onDismiss)
                        .testTag(tags.backdrop),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The offset lambdas return the sheet's full height, so it starts and ends
                    // entirely below its resting place; a 300 px tall sheet moves from offset 300
                    // to 0 over the shared duration.
                    AnimatedVisibility(
                        visibleState = remember { MutableTransitionState(false) }.apply {
                            targetState = visible
                        },
                        enter = slideInVertically(
                            animationSpec = tween(durationMillis = APP_IMAGE_SOURCE_ANIMATION_MS)
                        ) { fullHeight -> fullHeight },
                        exit = slideOutVertically(
                            animationSpec = tween(durationMillis = APP_IMAGE_SOURCE_ANIMATION_MS)
                        ) { fullHeight -> fullHeight }
                    ) {
                        // The empty click handler consumes taps on the sheet so they never reach
                        // the backdrop and dismiss it. heightIn sets only a minimum, so content
                        // taller than sheetHeight still grows the sheet.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = AppImageSourceSheetLayout.SheetHeight)
                                .clip(AppShapes.bottomSheet)
                                .background(APP_FIGMA_SHEET_SURFACE)
                                .sheetClickable {}
                                .padding(
                                    start = AppSpacing.large,
                                    top = AppImageSourceSheetLayout.TopPadding,
                                    end = AppSpacing.large,
                                    bottom = AppImageSourceSheetLayout.BottomPadding
                                )
                                .testTag(tags.sheet),
                            verticalArrangement = Arrangement.spacedBy(AppImageSourceSheetLayout.SectionSpacing),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Title and both options share one rounded card, so dividers between
                            // rows are drawn inside it instead of as separate spacing.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = AppImageSourceSheetLayout.OptionsHeight)
                                    .clip(AppShapes.largeCard)
                                    .background(AppColors.surface),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The title row is not clickable, so a tap on it lands on the
                                // sheet's empty handler and does nothing.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = AppImageSourceSheetLayout.TitleHeight)
                                        .bottomDivider(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = title,
                                        style = AppTypography.body,
                                        color = AppColors.textHint,
                                        fontWeight = FontWeight.Normal
                                    )
                                }
                                // Only the first option draws a divider, so no line appears under
                                // the last row of the rounded card.
                                ImageSourceOption(
                                    label = "拍照",
                                    icon = Res.drawable.figma_image_source_camera_vector,
                                    testTag = tags.takePhoto,
                                    showDivider = true,
                                    onClick = onTakePhoto
                                )
                                ImageSourceOption(
                                    label = "从相册选择",
                                    icon = Res.drawable.figma_image_source_gallery_vector,
                                    testTag = tags.chooseAlbum,
                                    showDivider = false,
                                    onClick = onChooseAlbum
                                )
                            }

                            // Cancel is a separate card below the options and calls onDismiss
                            // exactly as the backdrop does.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = AppImageSourceSheetLayout.CancelHeight)
                                    .clip(AppShapes.largeCard)
                                    .background(AppColors.surface)
                                    .sheetClickable(onClick = onDismiss)
                                    .testTag(tags.cancel),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "取消",
                                    style = AppTypography.button,
                                    color = APP_FIGMA_CANCEL_TEXT,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one selectable row: icon, then label, with the whole row acting as the tap target.
 */
@Composable
private fun ImageSourceOption(
    label: String,
    icon: DrawableResource,
    testTag: String,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    // The divider and click modifiers come before padding, so the line spans the full row width
    // and the padded edges are also tappable.
    val optionModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = AppImageSourceSheetLayout.OptionHeight)
        .then(if (showDivider) Modifier.bottomDivider() else Modifier)
        .sheetClickable(onClick = onClick)
        .padding(horizontal = AppSpacing.section)
        .testTag(testTag)

    Row(
        modifier = optionModifier,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description is set; the label text beside the icon carries the meaning.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
        Text(
            text = label,
            style = AppTypography.body,
            color = AppColors.textPrimary,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Draws a 1 dp line centred 0.5 dp above the bottom edge, so the stroke lies entirely inside the
 * bounds; at density 2 with a 100 px height the centre is y = 99 and the 2 px stroke covers 98 to
 * 100.
 */
private fun Modifier.bottomDivider(): Modifier {
    // drawBehind paints before the content, so text or icons drawn later sit on top of the line.
    return drawBehind {
        drawLine(
            color = APP_FIGMA_DIVIDER,
            start = Offset(x = 0f, y = size.height - 0.5.dp.toPx()),
            end = Offset(x = size.width, y = size.height - 0.5.dp.toPx()),
            strokeWidth = 1.dp.toPx()
        )
    }
}

/**
 * Clicks without any visual indication, since indication is null; the backdrop, the sheet's tap
 * blocker, the options and cancel all use it.
 */
private fun Modifier.sheetClickable(onClick: () -> Unit): Modifier {
    return clickable(
        interactionSource = MutableInteractionSource(),
        indication = null,
        onClick = onClick
    )
}

/**
 * One duration drives the fade and the slide, both on entry and on exit, so the layers stay in
 * step.
 */
private const val APP_IMAGE_SOURCE_ANIMATION_MS = 220

private val APP_FIGMA_BACKDROP = Color(0x80000000)
private val APP_FIGMA_SHEET_SURFACE = Color(0xFFF7F7F7)
private val APP_FIGMA_CANCEL_TEXT = Color(0xFF555555)
private val APP_FIGMA_DIVIDER = Color(0xFFF0F0F0)
