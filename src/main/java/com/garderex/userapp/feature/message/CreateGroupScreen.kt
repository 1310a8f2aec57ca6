/*
 * Renders the group-chat creation form and sends the user's input to a CreateGroupViewModel as
 * events: name and introduction edits, an avatar source choice, and submit. The screen draws
 * everything from the view model's uiState and handles one-off effects: OpenChat is handed to
 * onCreated, and ShowToast shows a message that clears itself. Only small UI flags are kept
 * locally: the toast text, whether the two dialogs are open, and whether the introduction field
 * has focus. The top-bar back action and the discard dialog both go through requestClose, which
 * checks the submitting flag and the unsaved-changes flag first. Private composables draw the
 * avatar picker, the two input cards, the submit bar and the avatar source dialog.
 */
package com.garderex.userapp.feature.message

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.platform.AvatarImageSource
import com.garderex.userapp.core.ui.AppAlertDialog
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_group_camera_vector
import userapp.shared.generated.resources.figma_group_users_vector

/**
 * Screen-local palette. Some entries are aliases of theme colors and others are literal colors
 * used only in this file.
 */
private val CreatePageBg = AppColors.background
private val CreateCardBg = Color.White
private val CreateTextDark = AppColors.textBody
private val CreateHint = AppColors.textHint
private val CreatePlaceholder = Color(0xFFA6A6A6)
private val CreateGold = AppColors.actionGold
private val CreateGoldPressed = Color(0xFFE6C44E)
private val CreateGoldDisabled = Color(0xFFF5E6A8)
private val CreateRequired = AppColors.textGold
private val AvatarBackground = Color(0xFFFFF8E0)

/**
 * Stateless apart from UI flags. All form data lives in the view model, so any change to what is
 * shown must come through uiState.
 */
@Composable
fun CreateGroupScreen(
    viewModel: CreateGroupViewModel,
    onBack: () -> Unit = {},
    onCreated: (ImTarget) -> Unit = {},
) {
    // Collected with lifecycle awareness, and every field read below comes from this one snapshot.
    // A new uiState therefore recomposes the screen and rebuilds requestClose.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Null means no toast is shown. A non-null message is drawn at the bottom of the outer Box
    // until the timer effect below sets it back to null.
    val toast = remember { mutableStateOf<String?>(null) }
    val avatarDialog = remember { mutableStateOf(false) }
    val discardDialog = remember { mutableStateOf(false) }
    // Written only by the introduction field's focus callback. It is read together with imeHeight
    // to decide when to scroll that card into view.
    val introductionFocused = remember { mutableStateOf(false) }
    val scrollRequester = remember { BringIntoViewRequester() }
    val density = LocalDensity.current
    // Keyboard height in pixels, read during composition. It is 0 while the keyboard is hidden and
    // changes as the keyboard opens, so it works as a restart key for the scroll effect.
    val imeHeight = WindowInsets.ime.getBottom(density)

    // Keyed on viewModel, so the effect stream is collected once per view model instance.
    // Collection restarts only if a different instance is passed, and it is cancelled when the
    // screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { item ->
            when (item) {
                is CreateGroupEffect.Created -> onCreated(item.target)
                is CreateGroupEffect.ShowToast -> toast.value = item.message
            }
        }
    }
    // Hide the toast again after a short delay.
    LaunchedEffect(toast.value) {
        // Keyed on the message itself, so a different message arriving within the 1800 ms restarts
        // the delay. The same string sent again while shown leaves the key unchanged and does not
        // extend the timer. The null check stops the reset to null from starting another wait.
        if (toast.value != null) {
            delay(1800)
            toast.value = null
        }
    }
    // Keep the introduction field visible while the keyboard is open.
    LaunchedEffect(introductionFocused.value, imeHeight) {
        // Runs again each time imeHeight changes while the field is focused. As the keyboard
        // animates from 0 up to its full height, bringIntoView is requested repeatedly and the
        // card follows the keyboard's top edge.
        if (introductionFocused.value && imeHeight > 0) {
            scrollRequester.bringIntoView()
        }
    }

    // Keyed on state and onBack so the lambda sees the current snapshot; without the keys it would
    // keep reading the first state forever. While submitting, back does nothing. With unsaved
    // changes it opens the discard dialog instead of leaving.
    val requestClose = remember(state, onBack) {
        {
            if (!state.submitting) {
                if (state.hasUnsavedChanges) discardDialog.value = true else onBack()
            }
        }
    }

    // The outer Box exists so the toast can be drawn over the whole scaffold, including the bottom
    // bar.
    Box(Modifier.fillMaxSize().background(CreatePageBg)) {
        // imePadding on the scaffold's own modifier shrinks the whole page, bottom bar included,
        // so the submit button stays above the keyboard.
        AppPageScaffold(
            title = "创建群聊",
            pagePath = "create_group",
            modifier = Modifier.fillMaxSize().imePadding().testTag("create_group_screen"),
            onBack = requestClose,
            colors = AppTopBarDefaults.colors(
                containerColor = CreateCardBg,
                navigationIconColor = CreateTextDark,
                titleColor = CreateTextDark,
            ),
            containerColor = CreatePageBg,
            topBarLayout = AppTopBarDefaults.standard44(
                AppTypography.pageTitle.fontSize,
                AppTypography.pageTitle.lineHeight,
                FontWeight.Medium,
            ),
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            maxContentWidth = 390.dp,
            systemBars = AppPageSystemBars(Color.White, CreatePageBg, 44.dp, 25.dp),
            bottomBar = {
                CreateGroupSubmitBar(
                    enabled = state.canSubmit,
                    submitting = state.submitting,
                    onSubmit = { viewModel.sendEvent(CreateGroupEvent.Submit) },
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.large),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Taps are ignored while an avatar is uploading or a submit is running, so a
                // second picker cannot be opened in the middle of either.
                GroupAvatarEditor(
                    avatarUrl = state.avatarUrl,
                    uploading = state.avatarUploading,
                    onClick = {
                        if (!state.avatarUploading && !state.submitting) avatarDialog.value = true
                    },
                )
                // Each keystroke is sent as NameChanged, and the field then shows whatever
                // state.name the view model publishes back.
                GroupNameCard(
                    value = state.name,
                    onValueChange = { viewModel.sendEvent(CreateGroupEvent.NameChanged(it)) },
                )
                Spacer(Modifier.height(AppSpacing.large))
                // The bring-into-view requester sits on this wrapper rather than on the text
                // field. A scroll request therefore brings the whole introduction card and the
                // section spacer below it into view.
                Column(
                    modifier = Modifier.fillMaxWidth().bringIntoViewRequester(scrollRequester),
                    horizontalAlignment = Alignment.Start,
                ) {
                    GroupIntroductionCard(
                        value = state.introduction,
                        onValueChange = { viewModel.sendEvent(CreateGroupEvent.IntroductionChanged(it)) },
                        onFocusChanged = { introductionFocused.value = it },
                    )
                    Spacer(Modifier.height(AppSpacing.section))
                }
            }
        }

        // Drawn after the scaffold inside the same Box, so it overlays the page content at the
        // bottom center.
        toast.value?.let { message ->
            Text(
                message,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 112.dp)
                    .background(Color(0xCC000000), AppShapes.card)
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                color = Color.White,
                style = AppTypography.body,
            )
        }
    }

    // The dialog flag is cleared before ChangeAvatar is sent, so the chooser is already gone when
    // the view model reacts to the chosen source.
    if (avatarDialog.value) {
        AvatarSourceDialog(
            onDismiss = { avatarDialog.value = false },
            onSelect = { source ->
                avatarDialog.value = false
                viewModel.sendEvent(CreateGroupEvent.ChangeAvatar(source))
            },
        )
    }
    // Confirm leaves through onBack directly. Dismiss only hides the dialog and keeps the form as
    // it is.
    if (discardDialog.value) {
        AppConfirmDialog(
            title = "放弃创建群聊？",
            message = "当前填写的内容将不会保存。",
            confirmText = "放弃",
            onConfirm = onBack,
            onDismissRequest = { discardDialog.value = false },
            dismissText = "继续编辑",
        )
    }
}

/**
 * A clickable with no press indication. The interaction source is remembered per call site so it
 * survives recomposition.
 */
@Composable
private fun Modifier.noRippleClickable(
    onClick: () -> Unit,
): Modifier {
    val interactions = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactions,
        indication = null,
        onClick = onClick,
    )
}

/**
 * enabled controls clickability, the shadow, the background color and the label color. submitting
 * only swaps the label for a spinner, so the button is blocked during a submit only if canSubmit
 * is false at that time.
 */
@Composable
private fun CreateGroupSubmitBar(
    enabled: Boolean,
    submitting: Boolean,
    onSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(CreatePageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 81.dp)
                .padding(start = AppSpacing.large, end = AppSpacing.large, bottom = 33.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            val interactions = remember { MutableInteractionSource() }
            // Reads the same interaction source that the clickable below writes to. That lets the
            // press state drive both the color and the scale.
            val pressed by interactions.collectIsPressedAsState()
            // The target is 0.98 only while the button is both enabled and pressed. A button at
            // its 48 dp minimum height is drawn at about 47 dp while held. The scale is applied in
            // graphicsLayer, so layout size never changes.
            val pressScale by animateFloatAsState(
                targetValue = if (enabled && pressed) 0.98f else 1f,
                label = "create-group-submit-scale",
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .graphicsLayer {
                        scaleX = pressScale
                        scaleY = pressScale
                    }
                    .then(
                        if (enabled) {
                            // The shadow is applied before clip so it is drawn outside the pill
                            // shape and is not cut off by the clip.
                            Modifier.shadow(
                                elevation = AppElevation.floating,
                                shape = AppShapes.pill,
                                ambientColor = CreateGold.copy(alpha = 0.30f),
                                spotColor = CreateGold.copy(alpha = 0.30f),
                            )
                        } else {
                            Modifier
                        },
                    )
                    .clip(AppShapes.pill)
                    .background(
                        when {
                            // Disabled is checked first, so a press on a disabled button never
                            // shows the pressed gold.
                            !enabled -> CreateGoldDisabled
                            pressed -> CreateGoldPressed
                            else -> CreateGold
                        },
                    )
                    .clickable(
                        interactionSource = interactions,
                        indication = null,
                        enabled = enabled,
                        onClick = onSubmit,
                    )
                    .testTag("create_group_submit"),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner takes the label's place, so the button keeps its size while a submit
                // runs.
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progressMedium),
                        color = CreateTextDark,
                        strokeWidth = AppBorders.progress,
                    )
                } else {
                    Text(
                        "立即创建",
                        color = if (enabled) CreateTextDark else AppColors.textDisabled,
                        style = AppTypography.button,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Draws an 80 dp round avatar with a camera badge and a caption. The whole column, caption
 * included, is one tap target that calls onClick.
 */
@Composable
private fun GroupAvatarEditor(
    avatarUrl: String,
    uploading: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = AppSpacing.section,
                bottom = AppSpacing.section,
            )
            .noRippleClickable(onClick)
            .testTag("create_group_avatar"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(80.dp), contentAlignment = Alignment.Center) {
            // The clip is applied before the background, border and children, so the image and the
            // upload overlay are both cut to the circle.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(AppShapes.circle)
                    .background(AvatarBackground)
                    .border(AppBorders.standard, CreateGold, AppShapes.circle),
                contentAlignment = Alignment.Center,
            ) {
                // isBlank treats a whitespace-only URL the same as an empty one and shows the
                // placeholder icon.
                if (avatarUrl.isBlank()) {
                    Image(
                        painter = painterResource(Res.drawable.figma_group_users_vector),
                        contentDescription = "群头像占位图",
                        modifier = Modifier.size(40.dp),
                    )
                } else {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "已选择的群头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Drawn after the image inside the clipped circle, so the dark veil and spinner
                // cover the avatar and stay round.
                if (uploading) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.35f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(AppSizes.progress),
                            color = Color.White,
                            strokeWidth = AppBorders.progress,
                        )
                    }
                }
            }
            // Pinned to the bottom-end corner and pushed 4 dp outward on both axes, so the badge
            // sticks out over the avatar's ring.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 4.dp, y = 4.dp)
                    .size(24.dp)
                    .background(CreateGold, AppShapes.circle)
                    .border(AppBorders.strong, Color.White, AppShapes.circle),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(Res.drawable.figma_group_camera_vector),
                    contentDescription = "拍照或从相册选择群头像",
                    modifier = Modifier.size(14.dp),
                )
            }
        }
        // The caption follows the upload flag, so it changes back as soon as state.avatarUploading
        // turns false.
        Text(
            if (uploading) "头像上传中" else "设置群头像",
            modifier = Modifier.padding(top = AppSpacing.medium),
            color = CreateHint,
            style = AppTypography.hint,
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * A single-line name field with a length counter next to it. The text shown always comes from
 * value, so the view model's published name is what appears.
 */
@Composable
private fun GroupNameCard(
    value: String,
    onValueChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 78.dp)
            .clip(AppShapes.largeCard)
            .background(CreateCardBg)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        horizontalAlignment = Alignment.Start,
    ) {
        RequiredLabel("群名称")
        Spacer(Modifier.height(AppSpacing.small))
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the field take all the row's width that the counter does not need,
            // so the counter stays at the end of the row.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f).testTag("create_group_name"),
                singleLine = true,
                textStyle = AppTypography.body.copy(color = CreateTextDark, fontWeight = FontWeight.Normal),
                cursorBrush = SolidColor(CreateGold),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while the value is empty. inner() is drawn
                        // after it, so the cursor appears on top of the hint.
                        if (value.isEmpty()) {
                            Text(
                                "请输入群名称",
                                color = CreatePlaceholder,
                                lineHeight = AppTypography.body.lineHeight,
                                style = AppTypography.body,
                            )
                        }
                        inner()
                    }
                },
            )
            Spacer(Modifier.width(AppSpacing.small))
            // Shows value.length against a fixed 12; a five-character name shows 5/12. The length
            // counts UTF-16 units, so a character outside the basic plane counts as 2.
            Text(
                "${value.length}/12",
                color = CreateHint,
                style = AppTypography.hint,
                maxLines = 1,
            )
        }
    }
}

/**
 * The card and the inner box have fixed heights, so the layout does not grow with the text. The
 * field shows at most four lines and scrolls inside itself past that.
 */
@Composable
private fun GroupIntroductionCard(
    value: String,
    onValueChange: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(155.dp)
            .clip(AppShapes.largeCard)
            .background(CreateCardBg)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        horizontalAlignment = Alignment.Start,
    ) {
        RequiredLabel("群介绍")
        Spacer(Modifier.height(AppSpacing.medium))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(93.dp)
                .clip(AppShapes.card)
                .background(CreatePageBg),
            contentAlignment = Alignment.TopStart,
        ) {
            // The large bottom padding keeps typed text out of the strip at the bottom of the box
            // where the counter is drawn.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = AppSpacing.medium,
                        top = AppSpacing.small,
                        end = AppSpacing.medium,
                        bottom = AppSpacing.section,
                    )
                    .onFocusChanged { onFocusChanged(it.isFocused) }
                    .testTag("create_group_introduction"),
                minLines = 1,
                maxLines = 4,
                textStyle = AppTypography.body.copy(color = CreateTextDark, fontWeight = FontWeight.Normal),
                cursorBrush = SolidColor(CreateGold),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        if (value.isEmpty()) {
                            // At most three lines, clipped, so a long hint cannot spill past the
                            // space the field gives it.
                            Text(
                                "简单说说您想在群内讨论的话题，以及希望哪些人加入群聊",
                                color = CreatePlaceholder,
                                style = AppTypography.body,
                                maxLines = 3,
                                overflow = TextOverflow.Clip,
                            )
                        }
                        inner()
                    }
                },
            )
            // A sibling of the field in the same Box, aligned to the bottom end. It sits over the
            // field's bottom padding, not over the typed text.
            Text(
                "${value.length}/100",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = AppSpacing.medium, bottom = AppSpacing.small),
                color = CreateHint,
                style = AppTypography.hint,
            )
        }
    }
}

/**
 * Shows a gold asterisk followed by the label text. Both parts share the body style at medium
 * weight.
 */
@Composable
private fun RequiredLabel(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("*", color = CreateRequired, style = AppTypography.body, fontWeight = FontWeight.Medium)
        Text(text, color = CreateTextDark, style = AppTypography.body, fontWeight = FontWeight.Medium)
    }
}

/**
 * Has no confirm button. Choosing a row calls onSelect, and the caller is then responsible for
 * closing the dialog. Cancel and outside dismissal both call onDismiss.
 */
@Composable
private fun AvatarSourceDialog(
    onDismiss: () -> Unit,
    onSelect: (AvatarImageSource) -> Unit,
) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", style = AppTypography.button) }
        },
        title = { Text("选择群头像", style = AppTypography.sectionTitle) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                // Each row hands back a fixed AvatarImageSource value. How that source is opened
                // is left to the view model.
                AvatarSourceRow(
                    title = "拍照",
                    subtitle = "使用相机拍摄并裁切",
                    onClick = { onSelect(AvatarImageSource.CAMERA) },
                )
                // A hairline separator built from a Box whose height is the divider thickness.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(AppBorders.divider)
                        .background(AppColors.divider),
                )
                AvatarSourceRow(
                    title = "从相册选择",
                    subtitle = "选择图片后进行裁切",
                    onClick = { onSelect(AvatarImageSource.GALLERY) },
                )
            }
        },
        shape = AppShapes.dialog,
        containerColor = Color.White,
    )
}

/**
 * A two-line text row that is tappable without a ripple.
 */
@Composable
private fun AvatarSourceRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The click modifier comes before padding, so the vertical padding is part of the tap area
    // too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick)
            .padding(vertical = AppSpacing.medium),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
    ) {
        Text(
            title,
            color = CreateTextDark,
            lineHeight = AppTypography.sectionTitle.lineHeight,
            style = AppTypography.sectionTitle,
        )
        Text(
            subtitle,
            color = CreateHint,
            lineHeight = AppTypography.hint.lineHeight,
            style = AppTypography.hint,
        )
    }
}
