/*
 * Builds the note-composing screen: a title field, a body field with a character counter, an image
 * grid with an add tile, and a bottom bar for publishing or saving a draft. Every value shown
 * comes from the view model's `uiState`, and every edit, pick, delete or submit goes back to it as
 * an `ArticleCreateEvent`, so the fields never hold text of their own. One-shot `effect` emissions
 * become a toast or calls to the caller's callbacks. An image preview and the toast are drawn over
 * the form inside one full-screen `Box`.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.ZoomableImagePreviewDialog
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.article_add
import userapp.shared.generated.resources.row_arrow
import userapp.shared.generated.resources.shop_close
import userapp.shared.generated.resources.Res

/**
 * Colours shared by every composable in this file; `TextDark` reuses the theme's body colour,
 * while the rest are fixed values.
 */
private val PageBg = Color(0xFFF2F2F2)
private val Gold = Color(0xFFF8C008)
private val TextDark = AppColors.textBody
private val TextHint = Color(0xFFB1B1B3)
private val TextGray = Color(0xFF9B9B9B)
private val DraftBg = Color(0xFFFFF8E8)
private val DraftBorder = Color(0xFFE2D5AC)

/**
 * Both text fields are controlled: each keystroke sends an event, and the text shown is whatever
 * `uiState` returns, so the view model alone decides what is accepted.
 */
@Composable
fun ArticleCreateScreen(
    viewModel: ArticleCreateViewModel,
    onBack: () -> Unit = {},
    onPublishSuccess: () -> Unit = {},
    onRequireRealName: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // `toast` and `previewIndex` are purely visual state and live only in composition; `remember`
    // drops them when the screen leaves composition.
    var toast by remember { mutableStateOf<String?>(null) }
    var previewIndex by remember { mutableStateOf<Int?>(null) }

    // Keyed on `Unit`, so effects are collected for as long as the screen stays composed; the
    // collection is cancelled when it leaves.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                // The screen shows no dialog itself; it hands control to the caller.
                ArticleCreateEffect.RequireRealName -> onRequireRealName()
                ArticleCreateEffect.PublishSuccess -> {
                    // The toast is set before `onPublishSuccess` runs, so it stays visible only if
                    // the caller keeps this screen composed.
                    toast = "笔记发布成功"
                    onPublishSuccess()
                }
                is ArticleCreateEffect.ShowToast -> toast = effect.message
            }
        }
    }

    // Hide the toast again after a short delay
    LaunchedEffect(toast) {
        // Because the effect is keyed on `toast`, a new message cancels the running delay and
        // starts a full 1800 ms again. For example, message A at 0 ms and B at 1000 ms means A is
        // replaced early and B clears at 2800 ms.
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }

    // Children stack in order: scaffold first, then the preview, then the toast, so the toast
    // draws above an open preview.
    Box(modifier = Modifier.fillMaxSize().background(PageBg)) {
        // Both bottom-bar actions send the same `Submit` event; `Submit(true)` marks a draft, and
        // the no-argument form is publish.
        AppPageScaffold(
            title = "",
            pagePath = "article_create",
            onBack = onBack,
            colors = AppTopBarDefaults.colors(containerColor = PageBg, titleColor = TextDark),
            containerColor = PageBg,
            leftContent = { PublishBackIcon() },
            topBarLayout = AppTopBarDefaults.custom(
                44.dp,
                AppSpacing.medium,
                24.dp,
                24.dp,
                24.dp,
                24.dp,
                AppTypography.pageTitle.fontSize
            ),
            bottomBar = {
                PublishBottomBar(
                    submitting = uiState.submitting,
                    onSaveDraft = { viewModel.sendEvent(ArticleCreateEvent.Submit(true)) },
                    onPublish = { viewModel.sendEvent(ArticleCreateEvent.Submit()) }
                )
            },
            systemBars = AppPageSystemBars(statusBarColor = PageBg)
        ) {
            // The whole form scrolls as one column, image grid included, so the grid is a plain
            // `FlowRow` rather than a lazy list.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.pageHorizontal)
            ) {
                Spacer(Modifier.height(AppSpacing.pageVertical))

                // The title field is single-line, so pressing Enter cannot add line breaks to the
                // title.
                BasicTextField(
                    value = uiState.title,
                    onValueChange = { viewModel.sendEvent(ArticleCreateEvent.TitleChanged(it)) },
                    textStyle = AppTypography.body.copy(
                        color = TextDark,
                        lineHeight = AppTypography.proportionalLineHeight
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Gold),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 36.dp),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn only while the title is empty.
                            // `innerTextField` comes after it, so the cursor draws on top of the
                            // hint.
                            if (uiState.title.isEmpty()) {
                                Text(
                                    text = "添加标题",
                                    color = TextHint,
                                    style = AppTypography.sectionTitle
                                )
                            }
                            innerTextField()
                        }
                    }
                )

                Spacer(Modifier.height(AppSpacing.compact))

                // The minimum height keeps the counter pinned to the bottom-right corner even when
                // the body is short or empty.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 178.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The bottom padding reserves room so that long text does not run under the
                    // counter aligned in the same `Box`.
                    BasicTextField(
                        value = uiState.content,
                        onValueChange = { viewModel.sendEvent(ArticleCreateEvent.ContentChanged(it)) },
                        textStyle = AppTypography.hint.copy(color = TextDark),
                        cursorBrush = SolidColor(Gold),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = AppSpacing.section),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.TopStart) {
                                if (uiState.content.isEmpty()) {
                                    Text(
                                        text = "分享你的新鲜事......",
                                        color = TextHint,
                                        style = AppTypography.hint
                                    )
                                }
                                innerTextField()
                            }
                        }
                    )
                    // This only displays `length/contentMaxLength`; the screen itself never trims
                    // input.
                    Text(
                        text = "${uiState.content.length}/${uiState.contentMaxLength}",
                        color = TextGray,
                        style = AppTypography.hint,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(bottom = AppSpacing.compact)
                    )
                }

                Spacer(Modifier.height(AppSpacing.small))

                // Worked numbers for the tile size: with maxWidth 343dp, (343 − 16) / 3 = 109dp,
                // which is capped to 106dp. With maxWidth 300dp, (300 − 16) / 3 ≈ 94.7dp.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Three tiles per row, capped at 106dp each
                    val itemSize = minOf(106.dp, (maxWidth - 16.dp) / 3)
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                    ) {
                        // The list index drives both preview and removal. After a removal, later
                        // images shift down one index on the next state.
                        uiState.images.forEachIndexed { index, image ->
                            Box(
                                modifier = Modifier
                                    .size(itemSize)
                                    .clip(AppShapes.card)
                                    .background(AppColors.surface)
                            ) {
                                // Tapping the image opens the preview at this position. The delete
                                // button is declared afterwards, so it sits above the image and
                                // takes taps in its corner.
                                AsyncImage(
                                    model = image.url,
                                    contentDescription = "已选图片 ${index + 1}",
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .publishNoRippleClickable { previewIndex = index }
                                )
                                MediaDeleteButton(
                                    modifier = Modifier.align(Alignment.TopEnd),
                                    onClick = { viewModel.sendEvent(ArticleCreateEvent.RemoveImage(index)) }
                                )
                            }
                        }
                        // The add tile disappears once the count reaches `imageMaxCount`. For
                        // example, with a maximum of 9, the tile shows for 0–8 images and is gone
                        // at 9.
                        if (uiState.images.size < uiState.imageMaxCount) {
                            UploadAddCard(
                                modifier = Modifier
                                    .size(itemSize),
                                loading = uiState.uploading,
                                loadingLabel = uiState.uploadTotal.takeIf { it > 0 }
                                    ?.let { "${uiState.uploadCompleted}/$it" },
                                onClick = { viewModel.sendEvent(ArticleCreateEvent.PickImage) }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(AppSpacing.section))
            }
        }
        // A non-null index shows the preview over the form. The URL list is rebuilt from the
        // current images, and dismissing clears the index.
        previewIndex?.let { index ->
            ZoomableImagePreviewDialog(
                images = uiState.images.map { it.url },
                initialPage = index,
                onDismiss = { previewIndex = null }
            )
        }
        // The toast is centred in the outer `Box` and drawn last.
        toast?.let {
            ToastBubble(
                message = it,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

/**
 * Reuses the row-arrow drawable turned 180°, so it points back instead of forward.
 */
@Composable
fun PublishBackIcon() {
    Image(
        painter = painterResource(Res.drawable.row_arrow),
        contentDescription = "返回",
        modifier = Modifier
            .size(24.dp)
            .rotate(180f)
    )
}

/**
 * Publish is the primary action and shows a spinner while `submitting`; save-draft is disabled for
 * the same period, so the two submits cannot overlap from this bar.
 */
@Composable
fun PublishBottomBar(
    submitting: Boolean,
    onSaveDraft: () -> Unit,
    onPublish: () -> Unit
) {
    // Modifier order matters here. The background comes before the insets and padding, so the
    // surface colour also fills the navigation-bar and keyboard areas. `imePadding` lifts the bar
    // above the open keyboard.
    AppSubmitActions(
        AppSubmitAction(text = "发布笔记", onClick = onPublish, loading = submitting),
        Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        AppSubmitAction(text = "保存草稿", onClick = onSaveDraft, enabled = !submitting)
    )
}

/**
 * The caller supplies the size through `modifier`. The click handler is attached only when not
 * loading, so taps during an upload do nothing.
 */
@Composable
fun UploadAddCard(
    modifier: Modifier,
    loading: Boolean,
    loadingLabel: String? = null,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .border(AppBorders.standard, Color(0xFFF0F0F0), AppShapes.card)
            .then(if (!loading) Modifier.publishNoRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // While loading, the spinner replaces the add icon, and an optional progress label appears
        // beneath it.
        if (loading) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progressButton),
                    color = Gold,
                    strokeWidth = AppBorders.progress
                )
                if (loadingLabel != null) {
                    Spacer(Modifier.height(AppSpacing.compact))
                    Text(
                        text = loadingLabel,
                        color = TextGray,
                        style = AppTypography.assistLabel
                    )
                }
            }
        } else {
            Image(
                painter = painterResource(Res.drawable.article_add),
                contentDescription = "添加图片",
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(Color(0xFFBFC2C8))
            )
        }
    }
}

/**
 * The badge is clipped before the click is attached, so the touch target is the 15dp clipped
 * shape. The caller places it, e.g. top-end of an image tile.
 */
@Composable
fun MediaDeleteButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .size(15.dp)
            .clip(AppShapes.imageOverlay)
            .background(Color(0xFFFF2442))
            .publishNoRippleClickable(onClick),
        contentAlignment = Alignment.TopEnd
    ) {
        // The padding nudges the 8dp glyph inward from the badge's top-end corner.
        Image(
            painter = painterResource(Res.drawable.shop_close),
            contentDescription = "删除",
            modifier = Modifier
                .padding(top = AppSpacing.micro, end = AppSpacing.micro)
                .size(8.dp),
            colorFilter = ColorFilter.tint(Color.White)
        )
    }
}

/**
 * This is a thin wrapper, so screens in this file show toasts through the shared `AppTip` styling.
 */
@Composable
fun ToastBubble(
    message: String,
    modifier: Modifier = Modifier
) {
    AppTip(message = message, modifier = modifier)
}

@Composable
fun Modifier.publishNoRippleClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick
    )
}
