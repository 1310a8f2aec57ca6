/*
 * Shows a full-screen dialog that pages through image URLs, where the current image can be
 * pinch-zoomed and panned and can be long-pressed to save it to the photo library. One scale and
 * offset pair is shared by every page and reset whenever the current page changes. The pager only
 * swipes while the image is unzoomed, so drags go to panning when zoomed in. Taps and long presses
 * are checked against the image's fitted bounds through isInsideFittedImage: a tap outside
 * dismisses, and a long press inside saves, either at once or after a confirm dialog driven by
 * pendingSaveUrl. saveImage lets only one save run at a time through the saving flag and reports
 * each result in a snackbar.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.PhotoLibrarySaver
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_settings_back_vector
import kotlin.math.min

@Composable
fun ZoomableImagePreviewDialog(
    images: List<String>,
    initialPage: Int,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    backgroundColor: Color = Color.Black.copy(alpha = 0.5f),
    controlColor: Color = Color.White,
    dismissOnBackdropClick: Boolean = true,
    confirmBeforeSave: Boolean = true,
    dismissOnFooterClick: Boolean = false,
) {
    // The filtered list is rebuilt only when images changes, and every page index below refers to
    // it, not to images. If no URL remains, nothing is composed at all and onDismiss is not called
    // from here.
    val normalizedImages = remember(images) { images.filter { it.isNotBlank() } }
    if (normalizedImages.isEmpty()) return

    // The clamp needs the non-empty list guaranteed above, since coerceIn on an empty range
    // throws. With 3 images, initialPage 7 opens page 2 and -1 opens page 0.
    val pagerState = rememberPagerState(
        initialPage = initialPage.coerceIn(normalizedImages.indices),
        pageCount = { normalizedImages.size },
    )
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    val photoLibrarySaver = remember { PhotoLibrarySaver() }
    // Every page's graphicsLayer reads this scale and the offset below. Only the settled page is
    // meant to be zoomed, which is why both are reset when currentPage changes.
    val scale = remember { mutableStateOf(PreviewMinScale) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Written by each page's onSizeChanged. The hit test and the pan limits use it as the
    // on-screen area of the image.
    val viewportSize = remember { mutableStateOf(IntSize.Zero) }
    // While this holds a URL, the save confirmation below is shown for that URL.
    val pendingSaveUrl = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Matches the padding(AppSpacing.medium) that is applied last on the image, so the hit test
    // insets the viewport by the same amount the image is drawn inset.
    val previewPaddingPx = with(density) { AppSpacing.medium.toPx() }

    val rootModifier = if (testTag != null) modifier.testTag(testTag) else modifier
    val currentPage = pagerState.currentPage

    // Leaving a page zoomed would carry its zoom over to the next page and keep swiping disabled,
    // so a page change restores scale 1 and a centred offset.
    LaunchedEffect(currentPage) {
        scale.value = PreviewMinScale
        offset.value = Offset.Zero
    }

    // Rotation and centroid are ignored, so zoom is always about the centre. Pan is clamped to
    // half the extra size. For example, a 1000x2000 viewport at scale 2 gives maxX 500 and maxY
    // 1000, which keeps the scaled image covering the viewport edges.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        val nextScale = (scale.value * zoomChange).coerceIn(PreviewMinScale, PreviewMaxScale)
        val maxX = viewportSize.value.width * (nextScale - PreviewMinScale) / 2f
        val maxY = viewportSize.value.height * (nextScale - PreviewMinScale) / 2f
        scale.value = nextScale
        // Zooming back out to scale 1 re-centres the image rather than leaving it shifted.
        offset.value = if (nextScale == PreviewMinScale) {
            Offset.Zero
        } else {
            Offset(
                x = (offset.value.x + panChange.x).coerceIn(-maxX, maxX),
                y = (offset.value.y + panChange.y).coerceIn(-maxY, maxY),
            )
        }
    }

    // Outside clicks are turned off because the content fills the window and backdrop taps are
    // handled by the tap detector using the image bounds. Back press still calls onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = rootModifier
                .fillMaxSize()
                .background(backgroundColor),
        ) {
            // Swiping between pages works only at scale 1, so a zoomed image pans instead of
            // changing page.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = scale.value <= PreviewMinScale,
            ) { page ->
                val imageUrl = normalizedImages[page]
                // This stays Unspecified until onSuccess reports the painter's intrinsic size.
                // Until then every point counts as inside the image, so taps do not dismiss and
                // long presses can save.
                val imageSize = remember(imageUrl) { mutableStateOf(Size.Unspecified) }

                AsyncImage(
                    model = imageUrl,
                    contentDescription = "预览图片${page + 1}",
                    modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { viewportSize.value = it }
                        .graphicsLayer {
                            scaleX = scale.value
                            scaleY = scale.value
                            translationX = offset.value.x
                            translationY = offset.value.y
                        }
                        .pointerInput(
                            imageUrl,
                            imageSize.value,
                            saving.value,
                            dismissOnBackdropClick,
                            confirmBeforeSave,
                        ) {
                            // A long press saves only when it lands on the fitted image. Whether
                            // it asks first depends on confirmBeforeSave.
                            detectTapGestures(
                                onLongPress = { position ->
                                    if (isInsideFittedImage(position, viewportSize.value, imageSize.value, previewPaddingPx)) {
                                        if (confirmBeforeSave) {
                                            // Storing the URL brings up the confirmation. The save
                                            // itself runs from its confirm callback.
                                            pendingSaveUrl.value = imageUrl
                                        } else {
                                            saveImage(coroutineScope, saving, photoLibrarySaver, snackbarHostState, imageUrl)
                                        }
                                    }
                                },
                                onTap = { position ->
                                    if (
                                        dismissOnBackdropClick &&
                                            scale.value <= PreviewMinScale &&
                                            !isInsideFittedImage(position, viewportSize.value, imageSize.value, previewPaddingPx)
                                    ) {
                                        // A tap dismisses only when dismissOnBackdropClick is set,
                                        // the image is not zoomed, and the tap falls outside the
                                        // fitted image, for example in the letterbox bands.
                                        onDismiss()
                                    }
                                },
                            )
                        }
                        .transformable(
                            state = transformState,
                            canPan = { scale.value > PreviewMinScale },
                            lockRotationOnZoomPan = true,
                        )
                        .padding(AppSpacing.medium),
                    contentScale = ContentScale.Fit,
                    onSuccess = { state -> imageSize.value = state.painter.intrinsicSize },
                )
            }

            // The close button dismisses unconditionally, whatever dismissOnBackdropClick is set
            // to.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(AppSpacing.small),
            ) {
                Image(
                    painter = painterResource(Res.drawable.figma_settings_back_vector),
                    contentDescription = "关闭图片预览",
                    modifier = Modifier.size(AppSizes.icon),
                    colorFilter = ColorFilter.tint(controlColor),
                )
            }

            // The counter is one-based, for example "2/5" on the second of five images. When
            // dismissOnFooterClick is set, it becomes a full-width tinted strip that dismisses
            // when clicked.
            Text(
                text = "${pagerState.currentPage + 1}/${normalizedImages.size}",
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .then(
                            if (dismissOnFooterClick) {
                                Modifier
                                    .fillMaxWidth()
                                    .background(AppColors.imagePreviewFooter.copy(alpha = 0.55f))
                                    .clickable(onClick = onDismiss)
                            } else {
                                Modifier
                            },
                        )
                        .padding(AppSpacing.large),
                color = controlColor,
                style = AppTypography.body,
                textAlign = TextAlign.Center,
            )

            // The spinner is tied to the same flag that blocks further saves.
            if (saving.value) {
                CircularProgressIndicator(
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .size(AppSizes.progress),
                    color = AppColors.actionGold,
                )
            }

            // The snackbar host is placed after the footer so that, sharing bottom-centre
            // alignment, it is drawn on top of it.
            AppSnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
        }
    }

    // This is composed after the preview Dialog whenever a save awaits confirmation. Confirm,
    // cancel and dismiss all clear pendingSaveUrl so it closes, and confirm clears it before
    // starting the save.
    pendingSaveUrl.value?.let { imageUrl ->
        AppConfirmDialog(
            title = "保存图片",
            message = "是否将当前图片保存到相册？",
            confirmText = "保存",
            onConfirm = {
                pendingSaveUrl.value = null
                saveImage(coroutineScope, saving, photoLibrarySaver, snackbarHostState, imageUrl)
            },
            onDismissRequest = { pendingSaveUrl.value = null },
            dismissText = "取消",
            onDismiss = { pendingSaveUrl.value = null },
        )
    }
}

private fun saveImage(
    coroutineScope: CoroutineScope,
    saving: MutableState<Boolean>,
    photoLibrarySaver: PhotoLibrarySaver,
    snackbarHostState: SnackbarHostState,
    imageUrl: String,
) {
    // The flag is set synchronously before launching, so a repeated long press or confirm during a
    // running save returns here and starts no second save.
    if (saving.value) return
    saving.value = true
    coroutineScope.launch {
        val result = photoLibrarySaver.saveImageFromUrl(imageUrl)
        // The flag is cleared before showSnackbar because showSnackbar suspends until the snackbar
        // goes away. Clearing it afterwards would keep the spinner up and block saves for that
        // long.
        saving.value = false
        snackbarHostState.showSnackbar(result.message)
    }
}

/**
 * Scale 1 is the fitted, unzoomed image and is also the value that enables swiping, panning lock
 * and backdrop dismissal.
 */
private const val PreviewMinScale = 1f
private const val PreviewMaxScale = 5f

// True when the position lies on the image as laid out with ContentScale.Fit; unknown sizes count as inside.
fun isInsideFittedImage(
    position: Offset,
    viewportSize: IntSize,
    imageSize: Size,
    paddingPx: Float,
): Boolean {
    // A zero size means the viewport has not been laid out yet.
    if (viewportSize.width <= 0 || viewportSize.height <= 0) return true
    if (
        !imageSize.width.isFinite() ||
        !imageSize.height.isFinite() ||
        imageSize.width <= 0f ||
        imageSize.height <= 0f
    ) return true

    // For example, with a 1080x1920 viewport and 32 px of padding, the available area is
    // 1016x1856.
    val availableWidth = (viewportSize.width.toFloat() - paddingPx * 2f).coerceAtLeast(0f)
    val availableHeight = (viewportSize.height.toFloat() - paddingPx * 2f).coerceAtLeast(0f)
    if (availableWidth == 0f || availableHeight == 0f) return true

    // Fit uses the smaller ratio so the whole image shows. For a 2000x1000 image that is
    // min(0.508, 1.856) = 0.508, giving a fitted size of 1016x508.
    val fitScale = min(availableWidth / imageSize.width, availableHeight / imageSize.height)
    val fittedWidth = imageSize.width * fitScale
    val fittedHeight = imageSize.height * fitScale
    // The fitted image is centred in the full viewport. In the example, left = (1080 - 1016) / 2 =
    // 32 and top = (1920 - 508) / 2 = 706.
    val left = (viewportSize.width - fittedWidth) / 2f
    val top = (viewportSize.height - fittedHeight) / 2f
    // Edges count as inside, so the example accepts y from 706 to 1214. Scale and offset do not
    // enter this rectangle.
    return position.x in left..(left + fittedWidth) && position.y in top..(top + fittedHeight)
}
