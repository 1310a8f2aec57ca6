/*
 * Builds a product share poster screen: a card with the product image, title, price, optional
 * weight tag, QR code and recommender line, plus save and share buttons below it.
 * ProductShareViewModel owns the state; the screen sends it events for image load results,
 * retries, export requests and their outcomes, and renders its uiState. Export is a round trip: a
 * button sends Export, the ViewModel emits a Share or SaveToAlbum effect, and the collector here
 * turns the recorded poster layer into an image. It then reports ExportFinished or ExportFailed
 * back. Short-lived messages go into a local tip that clears itself.
 */
package com.garderex.userapp.feature.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.PhotoLibrarySaver
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.decodeToImageBitmap

@Composable
fun ProductShareScreen(data: ProductShareData, onBack: () -> Unit) {
    // The key embeds the encoded share data, so each product gets its own ViewModel instance in
    // the same store owner rather than reusing the first one created.
    val viewModel: ProductShareViewModel = viewModel(
        key = "product_share/${data.encode()}",
        factory = viewModelFactory { initializer { ProductShareViewModel(data) } },
    )
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Evaluated once per composition, so save support is checked once and decides whether the save
    // button exists at all.
    val supportsSave = remember { PhotoLibrarySaver().supportsImageBytes }
    // One layer shared by the poster's draw modifier, which records into it, and the export calls,
    // which read from it.
    val graphicsLayer = rememberGraphicsLayer()
    val tip = remember { mutableStateOf<String?>(null) }
    // The QR PNG is decoded again only when a different qrPng value arrives; while it is null, the
    // placeholder box is drawn instead.
    val qrBitmap = remember(state.qrPng) { state.qrPng?.decodeToImageBitmap() }
    // Restarts collection if the ViewModel or layer changes; effects are handled one at a time, so
    // a save waits for an earlier share to finish. A capture is drawn from the layer and handed back
    // to the ViewModel, which saves or shares it; messages show as the tip.
    LaunchedEffect(viewModel, graphicsLayer) {
        viewModel.effect.collect(ProductShareEffectCollector(graphicsLayer, viewModel, tip))
    }
    // Keyed on the tip text, so a different message restarts the 2500 ms timer. Writing the same
    // text again while it is shown neither restarts nor extends it.
    LaunchedEffect(tip.value) { if (tip.value != null) { delay(2500); tip.value = null } }
    AppPageScaffold(
        title = "分享宝贝",
        pagePath = "product_share",
        onBack = onBack,
        containerColor = Color.Black,
        systemBars = AppPageSystemBars(Color.Black, Color.Black),
        topBarLayout = AppTopBarDefaults.standard44(),
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding).testTag("product-share-screen"), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding()
                    .padding(horizontal = AppSpacing.relaxed * 2, vertical = AppSpacing.spacious),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only this column is recorded for export; the retry text, buttons and spinner
                // below lie outside it and never appear in the saved or shared image.
                Column(
                    modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().drawWithContent {
                        // Record the poster into the graphics layer so it can be exported as an image
                        graphicsLayer.record { this@drawWithContent.drawContent() }
                        // The content is recorded in the layer first and then drawn from it. The
                        // visible card and the exported one are the same pixels, including the
                        // clip, background and padding that follow this modifier.
                        drawLayer(graphicsLayer)
                    }.clip(AppShapes.dialog).background(AppColors.surface).padding(AppSpacing.cardContent).testTag("product-share-poster"),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
                ) {
                    // A new retryKey throws away this subtree and rebuilds it, so AsyncImage
                    // starts a fresh request instead of keeping its failed one.
                    key(state.retryKey) {
                        Box(
                            modifier = Modifier.fillMaxWidth().aspectRatio(1.2636364f).clip(AppShapes.image).background(AppColors.surfaceMuted),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Success and error callbacks drive imageReady and imageError in the
                            // ViewModel, which gate the overlay text and, through state, export.
                            AsyncImage(
                                model = data.imageUrl,
                                contentDescription = data.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                onSuccess = { viewModel.sendEvent(ProductShareEvent.ImageLoaded(true)) },
                                onError = { viewModel.sendEvent(ProductShareEvent.ImageLoaded(false)) },
                            )
                            // The overlay covers the image area until a load succeeds and reads
                            // either as loading or as failed, depending on imageError.
                            if (!state.imageReady) {
                                Text(
                                    text = if (state.imageError) "商品图片加载失败" else "商品图片加载中",
                                    modifier = Modifier.align(Alignment.Center),
                                    color = AppColors.textSecondary,
                                    style = AppTypography.hint,
                                )
                            }
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                        Text(
                            data.title,
                            color = AppColors.textPrimary,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = AppTypography.sectionTitle,
                        )
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
                            // Weight 1f lets the price take the remaining width, pushing the
                            // weight tag to the end of the row.
                            Text(data.priceText, modifier = Modifier.weight(1f), color = AppColors.price, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
                            // A blank weight text leaves out the tag entirely, not an empty chip.
                            if (data.weightText.isNotBlank()) {
                                Text(
                                    data.weightText,
                                    modifier = Modifier.background(AppColors.shareWeightBackground, AppShapes.tag).padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
                                    color = AppColors.textGold,
                                    fontWeight = FontWeight.Bold,
                                    style = AppTypography.assistLabel,
                                )
                            }
                        }
                    }
                    HorizontalDivider(thickness = AppBorders.standard, color = AppColors.divider)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium), verticalAlignment = Alignment.CenterVertically) {
                        if (qrBitmap != null) {
                            // FilterQuality.None keeps the QR modules' edges hard when the bitmap
                            // is scaled to 64 dp, so scanners can still read it.
                            Image(qrBitmap, contentDescription = "商品二维码", modifier = Modifier.size(64.dp), filterQuality = FilterQuality.None)
                        } else {
                            // The same 64 dp slot holds the layout steady before the QR arrives;
                            // the spinner shows only while preparing, else the slot stays blank.
                            Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                                if (state.preparing) CircularProgressIndicator(Modifier.size(AppSizes.progressSmall), color = AppColors.actionGold)
                            }
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
                            Text(
                                "${data.recommender} 推荐",
                                color = AppColors.textPrimary,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = AppTypography.body,
                            )
                            Text("长按识别二维码查看商品", color = AppColors.textSecondary, style = AppTypography.assistLabel)
                        }
                    }
                }
                // A ViewModel error message takes priority; an image error alone falls back to the
                // fixed image-failure text. Tapping sends Retry.
                if (state.error != null || state.imageError) {
                    Text(
                        "${state.error ?: "商品图片加载失败"}，点击重试",
                        modifier = Modifier.padding(top = AppSpacing.large).clickable { viewModel.sendEvent(ProductShareEvent.Retry) },
                        color = AppColors.surface,
                        style = AppTypography.hint,
                    )
                }
                Spacer(Modifier.height(AppSpacing.relaxed * 2))
                // Capped at the same 420 dp as the poster, so the buttons line up with the card's
                // width on wide screens.
                Row(Modifier.widthIn(max = 420.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.large), verticalAlignment = Alignment.Top) {
                    // The save button is omitted when image bytes cannot be saved, leaving share
                    // as the only full-width button.
                    if (supportsSave) {
                        PosterButton(
                            text = "保存图片",
                            primary = false,
                            enabled = state.canExport,
                            onClick = { viewModel.sendEvent(ProductShareEvent.Export(PosterAction.SAVE)) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    PosterButton(
                        text = "分享好友",
                        primary = true,
                        enabled = state.canExport,
                        onClick = { viewModel.sendEvent(ProductShareEvent.Export(PosterAction.SHARE)) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Busy spinner sits below the buttons and outside the recorded poster, so it never
                // shows up in an export.
                if (state.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(top = AppSpacing.large).size(AppSizes.progressSmall),
                        color = AppColors.actionGold,
                    )
                }
            }
            // Declared last in the Box, so the tip draws on top of the scrolling content, centred
            // on the screen.
            tip.value?.let {
                AppTip(
                    message = it,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}

/**
 * A pill button. Primary uses a gold fill and matching border; secondary is transparent with a
 * surface-coloured border. Disabled turns off clicks and dims only the text to 45% alpha, keeping
 * the fill and border unchanged.
 */
@Composable
private fun PosterButton(text: String, primary: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The minimum height of 44 dp keeps the button tall enough when the text is short; the clip
    // comes before the background so the fill follows the pill shape.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(AppShapes.pill)
            .background(if (primary) AppColors.actionGold else Color.Transparent)
            .border(AppBorders.standard, if (primary) AppColors.actionGold else AppColors.surface, AppShapes.pill)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.small),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = (if (primary) AppColors.textPrimary else AppColors.surface)
                .copy(alpha = if (enabled) 1f else 0.45f),
            fontWeight = FontWeight.Bold,
            style = AppTypography.button,
        )
    }
}
