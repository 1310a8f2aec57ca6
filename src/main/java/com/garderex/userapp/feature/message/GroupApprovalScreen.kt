/*
 * Renders the group join-approval page, which shows pending and processed applications in one
 * pull-to-refresh list and turns user taps into GroupApprovalEvent values sent to
 * GroupApprovalViewModel. State flows one way: the view model's uiState picks a loading,
 * empty/error or list layout, and every button, card and refresh gesture calls
 * viewModel.sendEvent. One-shot GroupApprovalEffect values travel the other way, either opening
 * the applicant through the onApplicantClick callback or setting a local toast string. The list is
 * built from small private composables that share a card frame, an applicant header, a reason
 * block and a pill-shaped action button.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

/**
 * File-private colours for this page; most alias AppColors theme values, so a theme change reaches
 * them, while the white card background and the border colour are fixed literals.
 */
private val ApprovalPageBackground = AppColors.background
private val ApprovalCardBackground = Color.White
private val ApprovalTextDark = AppColors.textPrimary
private val ApprovalTextMedium = AppColors.textSecondary
private val ApprovalTextHint = AppColors.textHint
private val ApprovalBorder = Color(0xFFDDDDDD)
private val ApprovalDivider = AppColors.divider
private val ApprovalGold = AppColors.actionGold
private val ApprovalAccepted = AppColors.success

@Composable
fun GroupApprovalScreen(
    viewModel: GroupApprovalViewModel,
    onBack: () -> Unit,
    onApplicantClick: (Long) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up when the screen returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Holds the text of the tip overlay; null means no tip is drawn. It lives only in composition,
    // so it resets if the screen leaves composition.
    var toast by remember { mutableStateOf<String?>(null) }
    // ON_RESUME fires on the first display and again on every return to this screen, such as
    // coming back from an applicant page, so this one effect handles both the first load and later
    // refreshes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.sendEvent(GroupApprovalEvent.Refresh)
    }
    // Keyed on the view model, so the collector starts once and restarts only if a different view
    // model instance is passed in; each effect is acted on as it arrives and is not kept in state.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is GroupApprovalEffect.OpenApplicant -> onApplicantClick(effect.userId)
                is GroupApprovalEffect.ShowMessage -> toast = effect.message
            }
        }
    }
    // Hides the tip again after a short delay.
    LaunchedEffect(toast) {
        // Setting toast to null restarts this effect, and the null check makes that restart do
        // nothing. A new message during the wait cancels the old delay: a tip set at 0 s and
        // replaced at 1.0 s disappears at 2.8 s.
        if (toast != null) {
            delay(1_800)
            toast = null
        }
    }

    // The Box exists so the tip can be drawn on top of the scaffold; children later in a Box are
    // drawn above earlier ones.
    Box(modifier = Modifier.fillMaxSize().background(ApprovalPageBackground), contentAlignment = Alignment.TopStart) {
        // Insets are zeroed, and the system bars get fixed heights through AppPageSystemBars, so
        // the scaffold lays out the same on every device; content width is capped at 390 dp.
        AppPageScaffold(
            title = "\u5165\u7fa4\u5ba1\u6838",
            pagePath = "group_approval",
            modifier = Modifier.fillMaxSize().testTag("group_approval_screen"),
            onBack = onBack,
            colors = AppTopBarDefaults.colors(
                containerColor = Color.White,
                titleColor = ApprovalTextDark,
                navigationIconColor = Color(0xFF333333),
            ),
            containerColor = ApprovalPageBackground,
            topBarLayout = AppTopBarDefaults.standard44(
                titleFontSize = AppTypography.pageTitle.fontSize,
                titleLineHeight = AppTypography.pageTitle.lineHeight,
                titleFontWeight = FontWeight.Medium,
            ).copy(dividerColor = ApprovalDivider),
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            maxContentWidth = 390.dp,
            systemBars = AppPageSystemBars(
                statusBarColor = Color.White,
                navigationBarColor = ApprovalPageBackground,
                minStatusBarHeight = 44.dp,
                minNavigationBarHeight = 25.dp,
            ),
        ) {
            // Branch order matters. While loading is true, only the spinner shows, even if lists
            // are already filled. The empty/error screen shows only when both lists are empty. If
            // either list has items, the list shows even when error is set.
            when {
                uiState.loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = ApprovalGold,
                        strokeWidth = AppBorders.progress,
                    )
                }
                // Wrapped in PullToRefreshBox so an empty or failed page can still be refreshed by
                // pulling down.
                uiState.pending.isEmpty() && uiState.processed.isEmpty() -> PullToRefreshBox(
                    isRefreshing = uiState.loading,
                    onRefresh = { viewModel.sendEvent(GroupApprovalEvent.Refresh) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // A null error gives the EMPTY type with its fixed title and message. A
                    // non-null error gives LOAD_FAILED, with the error string itself shown as the
                    // message.
                    CommonStatusContent(
                        type = if (uiState.error == null) CommonStatusType.EMPTY else CommonStatusType.LOAD_FAILED,
                        modifier = Modifier.fillMaxSize(),
                        title = if (uiState.error == null) "\u6682\u65e0\u5f85\u5ba1\u6838\u7533\u8bf7" else "\u52a0\u8f7d\u5931\u8d25",
                        description = uiState.error ?: "\u6682\u65f6\u6ca1\u6709\u65b0\u7684\u5165\u7fa4\u7533\u8bf7",
                    )
                }
                else -> ApprovalList(
                    state = uiState,
                    onRefresh = { viewModel.sendEvent(GroupApprovalEvent.Refresh) },
                    onMore = { viewModel.sendEvent(GroupApprovalEvent.LoadMore(it)) },
                    onApplicantClick = { viewModel.sendEvent(GroupApprovalEvent.OpenApplicant(it)) },
                    onApprove = { viewModel.sendEvent(GroupApprovalEvent.Approve(it)) },
                    onReject = { viewModel.sendEvent(GroupApprovalEvent.Reject(it)) },
                )
            }
        }
        // The tip sits at the top centre of the Box, pushed down 104 dp, and stays until the timer
        // effect above clears toast.
        toast?.let {
            AppTip(
                message = it,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 104.dp),
            )
        }
    }
}

/**
 * Builds one lazy list with up to four parts in fixed order: the pending label and cards, a
 * pending load-more button, the processed label and cards, and a processed load-more button.
 * onMore gets false from the pending button and true from the processed one.
 */
@Composable
private fun ApprovalList(
    state: GroupApprovalState,
    onRefresh: () -> Unit,
    onMore: (Boolean) -> Unit,
    onApplicantClick: (Long) -> Unit,
    onApprove: (Long) -> Unit,
    onReject: (Long) -> Unit,
) {
    // The refresh indicator follows state.loading, and a pull calls onRefresh, which sends
    // GroupApprovalEvent.Refresh.
    PullToRefreshBox(
        isRefreshing = state.loading,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("group_approval_list"),
            contentPadding = PaddingValues(
                start = AppSpacing.large,
                top = AppSpacing.medium,
                end = AppSpacing.large,
                bottom = AppSpacing.section,
            ),
        ) {
            // The label is emitted only when there are pending items, so an empty section shows no
            // heading.
            if (state.pending.isNotEmpty()) {
                item(key = "pending-label") { ApprovalSectionLabel("\u9700\u8981\u5904\u7406", ApprovalGold) }
                // Keys are prefixed by section because LazyColumn requires keys to be unique
                // across the whole list; the prefix lets the same applicationId appear in both
                // lists without a clash.
                items(state.pending, key = { "pending-${it.applicationId}" }) { application ->
                    PendingApprovalCard(
                        application = application,
                        processing = false,
                        onApplicantClick = { onApplicantClick(application.applicationId) },
                        onApprove = { onApprove(application.applicationId) },
                        onReject = { onReject(application.applicationId) },
                    )
                }
            }
            // Both load-more buttons share the single loadingMore flag, so a page load for either
            // section disables both buttons until it ends.
            if (state.pendingHasMore) {
                item {
                    TextButton(
                        onClick = { onMore(false) },
                        enabled = !state.loadingMore,
                    ) {
                        Text(
                            "\u52a0\u8f7d\u66f4\u591a",
                            color = ApprovalGold,
                            fontWeight = FontWeight.Medium,
                            style = AppTypography.body,
                        )
                    }
                }
            }
            if (state.processed.isNotEmpty()) {
                item(key = "processed-label") {
                    // The extra top gap is added only when a pending section sits above, so a page
                    // with only processed items starts at the content padding.
                    if (state.pending.isNotEmpty()) Spacer(modifier = Modifier.height(AppSpacing.large))
                    ApprovalSectionLabel("\u5df2\u5904\u7406", ApprovalTextHint)
                    Spacer(modifier = Modifier.height(AppSpacing.small))
                }
                // Each processed card passes the applicationId, not the userId, to
                // onApplicantClick, the same as the pending cards.
                items(state.processed, key = { "processed-${it.applicationId}" }) { application ->
                    ProcessedApprovalCard(application = application, onApplicantClick = { onApplicantClick(application.applicationId) })
                }
            }
            if (state.processedHasMore) {
                item {
                    TextButton(
                        onClick = { onMore(true) },
                        enabled = !state.loadingMore,
                    ) {
                        Text(
                            "\u52a0\u8f7d\u66f4\u591a",
                            color = ApprovalTextHint,
                            fontWeight = FontWeight.Medium,
                            style = AppTypography.body,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a section heading in the given colour; the minimum height keeps headings the same size
 * whatever the font metrics.
 */
@Composable
private fun ApprovalSectionLabel(
    text: String,
    color: Color,
) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().heightIn(min = 18.dp),
        color = color,
        style = AppTypography.body,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Draws an application that still needs a decision, with reject and approve buttons. While
 * processing is true, both buttons ignore taps and the approve button shows a spinner instead of
 * its label.
 */
@Composable
private fun PendingApprovalCard(
    application: GroupApprovalApplication,
    processing: Boolean,
    onApplicantClick: () -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // The test tag uses userId, while callbacks are bound to applicationId by the caller, so tests
    // find cards by applicant.
    ApprovalCardFrame(
        minHeight = 144.dp,
        tag = "group_approval_pending_${application.userId}",
        onClick = onApplicantClick,
    ) {
        ApplicantHeader(application)
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        ApplicantReason(application.reason)
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // The fixed 32 dp row height matches the buttons' minimum height, and Arrangement.End
        // right-aligns the pair.
        Row(
            modifier = Modifier.fillMaxWidth().height(32.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            ApprovalActionButton(
                text = "\u62d2\u7edd",
                background = Color.White,
                border = ApprovalBorder,
                enabled = !processing,
                tag = "group_approval_reject_${application.userId}",
                onClick = onReject,
            )
            Spacer(modifier = Modifier.width(AppSpacing.medium))
            ApprovalActionButton(
                text = "\u540c\u610f",
                background = ApprovalGold,
                border = null,
                enabled = !processing,
                tag = "group_approval_approve_${application.userId}",
                loading = processing,
                onClick = onApprove,
            )
        }
    }
}

/**
 * Draws a decided application with a status line and no buttons; tapping anywhere on the card
 * still opens the applicant.
 */
@Composable
private fun ProcessedApprovalCard(
    application: GroupApprovalApplication,
    onApplicantClick: () -> Unit,
) {
    ApprovalCardFrame(
        minHeight = 128.dp,
        tag = "group_approval_processed_${application.userId}",
        onClick = onApplicantClick,
    ) {
        ApplicantHeader(application)
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        ApplicantReason(application.reason)
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // APPROVED and REJECTED get their own labels, and every other status falls through to the
        // third label. Only APPROVED is drawn in the success colour; everything else uses the hint
        // colour.
        Text(
            text = when (application.status) {
                GroupApprovalStatus.APPROVED -> "\u5df2\u540c\u610f"
                GroupApprovalStatus.REJECTED -> "\u5df2\u62d2\u7edd"
                else -> "\u5df2\u5931\u6548"
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 16.dp),
            color = if (application.status == GroupApprovalStatus.APPROVED) {
                ApprovalAccepted
            } else {
                ApprovalTextHint
            },
            textAlign = TextAlign.End,
            style = AppTypography.body,
        )
    }
}

/**
 * Shared card container for both card kinds: a full-width rounded white card with at least the
 * given height, tappable as a whole.
 */
@Composable
private fun ApprovalCardFrame(
    minHeight: Dp,
    tag: String,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = AppShapes.largeCard
    val interactionSource = remember { MutableInteractionSource() }
    // Modifier order matters here. The shadow is applied before clip with clip = false so it is
    // drawn outside the rounded shape. The background follows clip so its corners are rounded.
    // Clickable comes before padding, so taps on the padding area count too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .shadow(elevation = AppElevation.low, shape = shape, clip = false)
            .clip(shape)
            .background(ApprovalCardBackground)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(AppSpacing.large)
            .testTag(tag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Lays out avatar, name and application time in one row of at least 40 dp, matching the avatar
 * size.
 */
@Composable
private fun ApplicantHeader(application: GroupApprovalApplication) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ApplicantAvatar(application)
        Spacer(modifier = Modifier.width(AppSpacing.medium))
        // weight(1f) lets the name take the space left after the avatar and the time, so a long
        // name is cut with an ellipsis and never pushes the time off the row.
        Text(
            text = application.name,
            modifier = Modifier.weight(1f),
            color = ApprovalTextDark,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTypography.body,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.width(AppSpacing.small))
        Text(
            text = application.appliedAt,
            color = ApprovalTextHint,
            maxLines = 1,
            style = AppTypography.hint,
        )
    }
}

/**
 * Shows the remote avatar when a URL is present, or otherwise a grey circle with one character
 * taken from the name.
 */
@Composable
private fun ApplicantAvatar(application: GroupApprovalApplication) {
    val avatarUrl = application.avatarUrl
    // null, empty and whitespace-only URLs all take the placeholder path, so a blank URL never
    // reaches AsyncImage.
    if (!avatarUrl.isNullOrBlank()) {
        AsyncImage(
            model = avatarUrl,
            contentDescription = application.name,
            modifier = Modifier.size(40.dp).clip(AppShapes.circle),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = Modifier.size(40.dp).background(Color(0xFFE9E9E9), AppShapes.circle),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = application.name.trim().firstOrNull()?.toString().orEmpty().ifBlank { "\u7533" },
                color = ApprovalTextMedium,
                fontWeight = FontWeight.Bold,
                style = AppTypography.body,
            )
        }
    }
}

/**
 * Shows the applicant's reason text in the secondary colour.
 */
@Composable
private fun ApplicantReason(reason: String) {
    // The height range of 20 to 40 dp together with maxLines = 2 keeps card heights steady: a
    // one-line reason still reserves 20 dp, and a long reason stops at two lines with an ellipsis.
    Text(
        text = reason,
        modifier = Modifier.fillMaxWidth().heightIn(min = 20.dp, max = 40.dp),
        color = ApprovalTextMedium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = AppTypography.body,
    )
}

/**
 * Pill-shaped fixed-width button shared by the reject and approve actions. When border is null, no
 * outline is drawn, and when enabled is false, taps are ignored.
 */
@Composable
private fun ApprovalActionButton(
    text: String,
    background: Color,
    border: Color?,
    enabled: Boolean,
    tag: String,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = AppShapes.pill
    val interactionSource = remember { MutableInteractionSource() }
    // The 58 dp width is fixed, so swapping the label for the spinner while loading does not move
    // the neighbouring button. Clip comes before background and border so both follow the pill
    // shape.
    Box(
        modifier = Modifier
            .width(58.dp)
            .heightIn(min = 32.dp)
            .clip(shape)
            .background(background)
            .then(if (border != null) Modifier.border(AppBorders.standard, border, shape) else Modifier)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The loading spinner replaces the label entirely, and the button's own clickable stays
        // tied to the enabled parameter, not to loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progressSmall),
                color = ApprovalTextDark,
                strokeWidth = AppBorders.progress,
            )
        } else {
            Text(
                text = text,
                color = if (text == "\u540c\u610f") ApprovalTextDark else ApprovalTextMedium,
                style = AppTypography.compactAction,
                fontWeight = if (text == "\u540c\u610f") FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}
