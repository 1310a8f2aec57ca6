/*
 * The video publishing page: title and text inputs, the video and its cover (picked, uploaded and
 * removed through VideoCreateViewModel), and the publish / save-draft bar. Every change goes to the
 * view model as a VideoCreateEvent; its effects come back through VideoCreateEffectCollector, which
 * writes the toast shown over the page.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

/**
 * The three callbacks default to doing nothing, so the page can be composed without navigation
 * wired up. Of the callbacks, only onRequireRealName and onPublishSuccess reach the effect
 * collector; onBack goes to the scaffold's back action.
 */
@Composable
fun VideoCreateScreen(
    viewModel: VideoCreateViewModel,
    onBack: () -> Unit = {},
    onPublishSuccess: () -> Unit = {},
    onRequireRealName: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and each new VideoCreateState
    // recomposes the page.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Null means no toast is shown; the holder survives recomposition but not leaving the
    // composition.
    val toast = remember { mutableStateOf<String?>(null) }

    // Keyed on the view model, so collection restarts only when a different instance is passed in;
    // collect suspends for as long as the page stays composed.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(VideoCreateEffectCollector(onRequireRealName, onPublishSuccess, toast))
    }
    // Hides the toast again after a short delay; a new message starts the delay over.
    LaunchedEffect(toast.value) {
        // Because the effect is keyed on the value, posting the same string again leaves the state
        // unchanged and does not restart the delay; only a different message does.
        if (toast.value != null) {
            // For example, a toast set at 0 ms clears at 1800 ms, but a different message arriving
            // at 1000 ms pushes the clearing to 2800 ms.
            delay(1800)
            toast.value = null
        }
    }

    // The outer Box exists so the toast can be laid over the whole scaffold, bottom bar included.
    Box(Modifier.fillMaxSize().background(AppColors.background).testTag("video_create_screen")) {
        // In the bottom bar, publish sends Submit() and draft sends Submit(true). While
        // submitting, publish shows its loading state and draft is disabled.
        AppPageScaffold(
            title = "发布视频",
            pagePath = "video_edit",
            onBack = onBack,
            bottomBar = {
                AppSubmitActions(
                    AppSubmitAction(text = "发布视频", onClick = { viewModel.sendEvent(VideoCreateEvent.Submit()) }, loading = uiState.submitting),
                    Modifier
                        .fillMaxWidth()
                        .background(AppColors.surface)
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    AppSubmitAction(text = "保存草稿", onClick = { viewModel.sendEvent(VideoCreateEvent.Submit(true)) }, enabled = !uiState.submitting),
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                // The text always comes from uiState, so the field shows whatever the view model
                // stores after TitleChanged, not the raw keystroke.
                OutlinedTextField(
                    value = uiState.title,
                    onValueChange = { viewModel.sendEvent(VideoCreateEvent.TitleChanged(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("添加标题", style = AppTypography.hint) },
                    singleLine = true,
                    textStyle = AppTypography.body,
                )
                // The field does not cut input itself; the counter only reports content length
                // against contentMaxLength, e.g. 12 characters with a maximum of 200 reads
                // "12/200".
                OutlinedTextField(
                    value = uiState.content,
                    onValueChange = { viewModel.sendEvent(VideoCreateEvent.ContentChanged(it)) },
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    placeholder = { Text("分享你的新鲜事......", style = AppTypography.hint) },
                    textStyle = AppTypography.body,
                    supportingText = { Text("${uiState.content.length}/${uiState.contentMaxLength}", style = AppTypography.hint) },
                )
                // The video slot and the cover slot sit side by side, each 104 dp square.
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium)) {
                    // url is null here, so a filled video slot never loads an image and falls to
                    // the "视频已上传" text branch.
                    MediaSlot(
                        label = "视频",
                        url = null,
                        filled = uiState.videoUrl != null,
                        uploading = uiState.uploadingVideo,
                        onPick = { viewModel.sendEvent(VideoCreateEvent.PickVideo) },
                        onRemove = { viewModel.sendEvent(VideoCreateEvent.RemoveVideo) },
                    )
                    // The cover passes its URL, so once coverUrl is set the slot shows the image
                    // itself.
                    MediaSlot(
                        label = "封面",
                        url = uiState.coverUrl,
                        filled = uiState.coverUrl != null,
                        uploading = uiState.uploadingCover,
                        onPick = { viewModel.sendEvent(VideoCreateEvent.PickCover) },
                        onRemove = { viewModel.sendEvent(VideoCreateEvent.RemoveCover) },
                    )
                }
            }
        }
        // Drawn last in the Box, the toast lands on top of the page, centred.
        toast.value?.let { AppTip(message = it, modifier = Modifier.align(Alignment.Center)) }
    }
}

/**
 * One picked medium: an empty slot opens the picker, a filled one shows the cover (or a "已上传"
 * mark for the video) with a remove action under it; a running upload shows a spinner.
 */
@Composable
private fun MediaSlot(
    label: String,
    url: String?,
    filled: Boolean,
    uploading: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // The Column stacks the tile above the optional remove link.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The tile is clickable only when it is empty and not uploading, so a filled slot must be
        // removed before a new pick.
        Box(
            modifier = Modifier
                .size(104.dp)
                .clip(AppShapes.card)
                .background(AppColors.surfaceMuted)
                .clickable(enabled = !uploading && !filled, onClick = onPick),
            contentAlignment = Alignment.Center,
        ) {
            // Order matters: uploading wins over an existing image, and an image wins over the
            // plain "uploaded" text.
            when {
                uploading -> CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progressMedium),
                    color = AppColors.actionGold,
                    strokeWidth = AppBorders.progress,
                )
                // Crop fills the square tile, cutting off whatever overflows; no content
                // description is given.
                url != null -> AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // This branch is reached when the slot is filled but has no URL, which is the
                // video slot's case.
                filled -> Text("${label}已上传", style = AppTypography.body, color = AppColors.textPrimary)
                else -> Text("+ 添加${label}", style = AppTypography.body, color = AppColors.textSecondary)
            }
        }
        // Keeps a fixed gap between the tile and the remove link.
        Spacer(Modifier.height(AppSpacing.tiny))
        // The remove link is hidden during an upload, so an upload in flight cannot be removed
        // from this slot.
        if (filled && !uploading) {
            Text("移除", modifier = Modifier.clickable(onClick = onRemove), style = AppTypography.hint, color = AppColors.error)
        }
    }
}
