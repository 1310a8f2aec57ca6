/*
 * Builds the header of another user's profile page: avatar and name column, a row of three social
 * counters, the bio, then the action buttons. The profile may be null while it loads, so every
 * field read from it has a fallback; the counters come from a separate UserSocialCount that is
 * always supplied. No state is held here. Clicks go straight back to the caller through the
 * callbacks, and the caller controls whether a follow button appears by passing or withholding
 * onToggleFollow.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.UserSocialCount
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_chat_vector
import userapp.shared.generated.resources.figma_tab_plus_vector

/**
 * A null profile means the data has not arrived yet. The header still renders, with fallback text
 * and empty optional parts.
 */
@Composable
private fun ProfileContent(
    profile: OtherUserProfile?,
    count: UserSocialCount,
    onToggleFollow: (() -> Unit)?,
    onPrivateChat: () -> Unit,
    onMedalClick: (Medal) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = AppSpacing.relaxed,
                top = AppSpacing.large,
                end = AppSpacing.relaxed,
            ),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The online indicator is passed as true for every profile; no profile field feeds it.
            ProfileHeroAvatar(
                avatarUrl = profile?.avatarUrl,
                isOnline = true,
            )
            // weight(1f) gives the name and badge column all the width the avatar leaves over.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
            ) {
                // While the profile is null, id is passed as null and isSvip evaluates to false,
                // because null == true is false.
                ProfileHeroNickname(
                    // A blank nickname shows a placeholder; a missing one shows the loading text.
                    nickname = profile?.nickname?.ifBlank { "未命名" } ?: "加载中...",
                    id = profile?.id,
                    isSvip = profile?.isSvip == true,
                )
                ProfileBadges(
                    profile = profile,
                    onMedalClick = onMedalClick,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = AppSpacing.micro),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each counter goes through formatSocialCount before display, so large numbers may be
            // shortened rather than shown raw.
            HeroStat(formatSocialCount(count.followCount), "关注", null)
            HeroStat(formatSocialCount(count.fansCount), "粉丝", null)
            HeroStat(formatSocialCount(count.likeAndCollect), "获赞与收藏", null)
        }
        ProfileHeroBio(
            signature = profile?.signature,
        )
        // The minimum height keeps this row the same size whether it holds one button or two.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = UserPersonalLayout.actionHeight),
            horizontalArrangement = Arrangement.spacedBy(UserPersonalLayout.actionGap),
            verticalAlignment = Alignment.Top,
        ) {
            // With a null callback only the message button is shown, so following cannot be
            // offered here without a handler.
            if (onToggleFollow != null) {
                // followMark drives three things together: when true the label reads as already
                // followed, with no icon and no fill; when false it shows the plus icon and a
                // filled style.
                ProfileActionButton(
                    label = if (count.followMark) "已关注" else "关注",
                    iconRes = if (count.followMark) null else Res.drawable.figma_tab_plus_vector,
                    filled = !count.followMark,
                    onClick = onToggleFollow,
                    modifier =
                        Modifier
                            .width(UserPersonalLayout.followButtonWidth)
                            .testTag("user_personal_follow"),
                )
            }
            // The message button is always present, and its test tag lets UI tests locate it.
            ProfileActionButton(
                label = "发消息",
                iconRes = Res.drawable.figma_order_chat_vector,
                filled = false,
                onClick = onPrivateChat,
                modifier = Modifier
                    .width(UserPersonalLayout.messageButtonWidth)
                    .testTag("user_personal_message"),
            )
        }
    }
}
