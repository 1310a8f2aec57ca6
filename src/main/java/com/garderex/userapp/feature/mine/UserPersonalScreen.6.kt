/*
 * Renders another user's profile page from a MineUiState snapshot. The route picks one body:
 * loaded content, a failure view, or a loading skeleton. A back button is always overlaid on top.
 * Loaded content is a lazy list of a cover header, a scrollable row of gateway tiles, sticky note
 * tabs and the note cards, with a group entry pinned below the list. The only state held here is a
 * retry counter inside the failure view; everything else is read from the profile and sent out
 * through callbacks. Tab changes become "TAB_"-prefixed action strings, and follow, note,
 * showcase and fans group taps carry ids.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.OtherUserProfile
import java.util.Locale
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_mine_profile_fans_vector
import userapp.shared.generated.resources.figma_mine_profile_store_vector

/**
 * Internal rather than private, so other files in this module can share the same gold as the
 * avatar circle and the filled action button.
 */
internal val ProfileGold = AppColors.actionGold
private val ProfileText = AppColors.textPrimary

@Composable
fun UserPersonalRoute(
    state: MineUiState,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onOpenNoteDetail: (String) -> Unit,
    onAction: (String) -> Unit,
    onToggleFollow: (String) -> Unit,
    onOpenShowcase: (String) -> Unit,
    onOpenFansGroup: (String) -> Unit,
    onRegisterRetry: ((() -> Unit) -> Unit)?,
) {
    // Null until a profile is loaded, so the effect key below goes from null to an id when loading
    // finishes.
    val profile = state.viewedProfile
    // The effect runs on first composition and again each time the viewed userId changes,
    // including the null-to-id change. Each run dispatches CLEAR_OTHER_ERROR, so an error left
    // over from an earlier profile is cleared.
    LaunchedEffect(profile?.userId) { onAction("CLEAR_OTHER_ERROR") }
    Box(
        modifier
            .fillMaxSize()
            .background(AppColors.pageBackground)
            .testTag("user_personal_screen"),
    ) {
        // Branch order sets priority. A loaded profile wins even if otherError is also set, and an
        // error wins over loading. With no profile, no error and no loading, a failure view with a
        // null message is shown.
        when {
            profile != null ->
                UserPersonalLoadedContent(
                    profile = profile,
                    activeTab = state.activeTab,
                    onTab = { onAction("TAB_$it") },
                    onOpenNoteDetail = onOpenNoteDetail,
                    onToggleFollow = onToggleFollow,
                    onOpenShowcase = onOpenShowcase,
                    onOpenFansGroup = onOpenFansGroup,
                )

            // This branch passes 返回 as the secondary label, so both buttons of the failure view
            // read the same here. The generic branch below keeps the default 重试.
            state.otherError != null ->
                UserPersonalFailure(
                    message = state.otherError,
                    onRetryText = "返回",
                    onBack = onBack,
                    onRegisterRetry = onRegisterRetry,
                )

            state.loading ->
                UserPersonalSkeleton()

            else ->
                UserPersonalFailure(
                    message = null,
                    onBack = onBack,
                    onRegisterRetry = onRegisterRetry,
                )
        }

        // It is placed after the when block in the same Box and raised with zIndex. This keeps it
        // above every body state, including the sticky tabs once they pin to the top.
        AppCircularBackButton(
            contentDescription = "返回",
            onClick = onBack,
            modifier =
            Modifier
                .padding(start = UserPersonalLayout.backInset, top = UserPersonalLayout.backInset)
                .zIndex(3f)
                .testTag("user_personal_back"),
        )
    }
}

@Composable
private fun UserPersonalLoadedContent(
    profile: OtherUserProfile,
    activeTab: MineNoteTab,
    onTab: (MineNoteTab) -> Unit,
    onOpenNoteDetail: (String) -> Unit,
    onToggleFollow: (String) -> Unit,
    onOpenShowcase: (String) -> Unit,
    onOpenFansGroup: (String) -> Unit,
) {
    // isMerchant is nullable, and comparing with true treats null as false. An unknown merchant
    // state therefore hides the showcase tile.
    val showcase = profile.isMerchant == true
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list only the height left over after the group entry is measured.
        // The entry stays fixed at the bottom instead of scrolling with the notes.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = UserPersonalLayout.scrollBottomSafe),
        ) {
            // Fixed keys keep each header item's position and remembered state when the notes list
            // changes size.
            item(key = "cover") {
                ProfileHeroCover(profile = profile, onToggleFollow = onToggleFollow)
            }
            item(key = "commercial-grid") {
                ProfileCommercialGrid(
                    showShowcase = showcase,
                    onOpenShowcase = { onOpenShowcase(profile.userId) },
                    onOpenLiveActivity = {},
                    onOpenFansGroup = { onOpenFansGroup(profile.userId) },
                )
            }
            // This header scrolls normally until it reaches the top of the list, then stays pinned
            // while the notes scroll beneath it.
            stickyHeader(key = "sticky-tabs") {
                UserPersonalStickyHeaderSurface(Modifier.testTag("user_personal_tabs")) {
                    ProfileTabs(activeTab, onTab)
                }
            }
            item(key = "tab-spacing") {
                Spacer(Modifier.height(AppSpacing.screenGutter))
            }
            // Notes are keyed by noteId, and lazy-list keys must be unique. A repeated noteId in
            // profile.notes makes the list throw.
            items(profile.notes, key = { it.noteId }) {
                ProfileNoteResult(
                    item = it,
                    modifier = Modifier.padding(horizontal = AppSpacing.screenGutter),
                    onClick = { onOpenNoteDetail(it.noteId) },
                )
            }
        }
        // The background comes before windowInsetsPadding, so the fill extends under the bottom
        // system inset. The content padding is added inside that inset.
        ProfileGroupEntry(
            modifier =
            Modifier
                .fillMaxWidth()
                .background(AppColors.forumTitle)
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom),
                ).padding(
                    horizontal = UserPersonalLayout.groupEntryHorizontalPadding,
                    vertical = AppSpacing.medium,
                ).testTag("user_personal_group_entry"),
        )
    }
}

/**
 * The empty Box uses the cover's aspect ratio, so the skeleton rows begin at the same height where
 * the loaded content would begin.
 */
@Composable
private fun UserPersonalSkeleton() {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(UserPersonalLayout.profileCoverAspectRatio),
        )
        UserProfileSkeleton()
    }
}

@Composable
private fun UserPersonalFailure(
    message: String?,
    onBack: () -> Unit,
    onRegisterRetry: ((() -> Unit) -> Unit)?,
    onRetryText: String = "重试",
) {
    // remember keeps the counter across recompositions. Each tap on the secondary button
    // increments it, which restarts the effect keyed on it.
    var retryVersion by remember { mutableLongStateOf(0L) }
    LaunchedEffect(retryVersion) {}
    // The primary button always reads 返回 and calls onBack. onRegisterRetry is passed through
    // unchanged.
    UserPersonalNetworkFailure(
        title = "达人主页坏掉了",
        message = message,
        primaryText = "返回",
        onPrimary = onBack,
        secondaryText = onRetryText,
        onSecondary = {
            retryVersion += 1
        },
        onRegisterRetry = onRegisterRetry,
    )
}

@Composable
private fun ProfileHeroCover(
    profile: OtherUserProfile,
    onToggleFollow: (String) -> Unit,
) {
    // As with the showcase flag, a null isMerchant counts as not a merchant, so no badge is drawn.
    val merchant = profile.isMerchant == true
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .aspectRatio(UserPersonalLayout.profileCoverAspectRatio)
            .background(AppColors.white)
            .padding(horizontal = AppSpacing.relaxed)
            .padding(
                top = UserPersonalLayout.profileCoverTopPadding,
                bottom = UserPersonalLayout.profileCoverBottomPadding,
            ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) lets the badge and name column take all the width the follow button does
            // not need. The button keeps its natural width at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                if (merchant) {
                    ProfileMerchantBadge(
                        modifier = Modifier.padding(bottom = AppSpacing.small),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UserPersonalAvatar(
                        url = profile.avatarUrl,
                        name = profile.nickname,
                        diameter = UserPersonalLayout.profileAvatarDiameter,
                    )
                    Spacer(Modifier.width(AppSpacing.standard))
                    // A blank nickname shows a placeholder instead. Long names wrap to at most two
                    // lines and then end with an ellipsis.
                    Text(
                        profile.nickname.ifBlank { "我的昵称" },
                        modifier = Modifier.weight(1f),
                        style = AppTypography.detailTitle,
                        color = ProfileText,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(AppSpacing.medium))
            // A null isFollowing counts as not following. That shows the filled gold 关注 button,
            // while true shows the outlined 已关注 style. Both states call the same toggle with the
            // userId.
            ProfileActionButton(
                text = if (profile.isFollowing == true) "已关注" else "关注",
                icon = null,
                filled = profile.isFollowing != true,
                onClick = { onToggleFollow(profile.userId) },
                modifier = Modifier.testTag("user_follow_button"),
            )
        }
        Spacer(Modifier.height(AppSpacing.small))
        Spacer(Modifier.height(AppSpacing.relaxed))
        Row(Modifier.fillMaxWidth()) {
            // Counts are shown in the order following, followers, likes. Each is followed by end
            // padding from ProfileMetric.
            ProfileMetric(profile.followingCount, "关注")
            ProfileMetric(profile.followerCount, "粉丝")
            ProfileMetric(profile.likesCount, "获赞")
            // The weighted spacer pushes the level icon to the right edge of the row.
            Spacer(Modifier.weight(1f))
            ProfileBadges(profile = profile, onMedalClick = {})
        }
        // The signature block and its spacer appear only for non-blank signatures, so a blank
        // signature leaves no gap.
        if (profile.signature.isNotBlank()) {
            Spacer(Modifier.height(AppSpacing.medium))
            Text(
                profile.signature,
                style = AppTypography.body,
                color = ProfileText.copy(alpha = 0.52f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun UserPersonalAvatar(
    url: String,
    name: String,
    diameter: Dp,
) {
    // The fallback is the first non-space character, uppercased with the device locale, so " anna"
    // gives "A". A blank name gives an empty string, and the circle shows only the gold fill.
    val fallback =
        name
            .trim()
            .firstOrNull()
            ?.uppercase(Locale.getDefault()) ?: ""
    Box(
        Modifier
            .border(AppBorders.standard, AppColors.white.copy(alpha = 0.6f), CircleShape)
            .clip(CircleShape)
            .background(ProfileGold)
            .size(diameter),
        contentAlignment = Alignment.Center,
    ) {
        // A blank url shows the initial. Any other url is loaded by Coil with center-crop to fill
        // the whole circle.
        if (url.isBlank()) {
            Text(
                fallback,
                color = AppColors.white,
                fontWeight = FontWeight.Bold,
                style = AppTypography.iconLabel,
            )
        } else {
            AsyncImage(url, null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        }
    }
}

/**
 * The value is shown as plain toString with no abbreviation, so 12000 appears as "12000".
 */
@Composable
private fun ProfileMetric(
    value: Int,
    label: String,
) = Column(modifier = Modifier.padding(end = AppSpacing.xl)) {
    Text(
        value.toString(),
        fontWeight = FontWeight.Medium,
        style = AppTypography.metricValue,
        color = ProfileText,
    )
    Text(label, style = AppTypography.body, color = ProfileText.copy(alpha = 0.48f))
}
