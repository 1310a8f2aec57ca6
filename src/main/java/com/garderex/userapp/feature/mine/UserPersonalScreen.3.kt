/*
 * Builds pieces of another user's personal screen, with each piece passing user actions to the
 * UserPersonalViewModel as events. Safety actions move through two MutableState holders: a
 * confirmation first, then a result that closes on dismissal. UserPersonalDesignScale swaps
 * LocalDensity so that everything inside it is laid out against a 390dp-wide design. ProfileHeader
 * stacks a background image and a dark scrim under the navigation, profile and commercial rows.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.appDesignDensity
import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.UserSocialCount
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_mine_profile_header

// Notes section item of the personal screen's list.
@Composable
private fun LazyItemScope.ProfileNotesItem(onNoteClick: (Long) -> Unit, viewModel: UserPersonalViewModel, state: State<UserPersonalState>) {
    // The remembered lambdas keep the same instances across recompositions and are rebuilt only
    // when viewModel changes.
    ProfileNotesContent(
        state.value,
        onNoteClick,
        remember(viewModel) { { viewModel.sendEvent(UserPersonalEvent.Retry) } },
        remember(viewModel) { { viewModel.sendEvent(UserPersonalEvent.LoadMore) } }
    )
}

// Sends the confirmed safety action and closes the confirmation.
private fun confirmPersonalSafety(viewModel: UserPersonalViewModel, action: PersonalSafetyAction, safetyAction: MutableState<PersonalSafetyAction?>) {
    // Only BLOCK sends BlockUser, and every other action sends ReportUser.
    viewModel.sendEvent(if (action == PersonalSafetyAction.BLOCK) UserPersonalEvent.BlockUser else UserPersonalEvent.ReportUser)
    // The event is sent before the state is cleared, so the confirmation closes only after its
    // action has gone out.
    safetyAction.value = null
}

// Closes the safety result; leaves the screen after a block.
private fun dismissPersonalSafetyResult(result: PersonalSafetyResult?, onBlocked: () -> Unit, safetyResult: MutableState<PersonalSafetyResult?>) {
    // The result is cleared first, so the dialog is closed even if onBlocked leaves the screen;
    // results other than BLOCKED only dismiss.
    safetyResult.value = null
    if (result == PersonalSafetyResult.BLOCKED) onBlocked()
}

// Scales the content so that the available width matches a 390dp design width.
@Composable
private fun UserPersonalDesignScale(modifier: Modifier = Modifier.fillMaxWidth(), content: @Composable () -> Unit) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        // For example, a 360dp-wide screen gives 360 / 390 ≈ 0.923, so design sizes shrink by
        // about 8%.
        val scale = maxWidth.value / 390f
        // This is rebuilt only when the real density or the measured width changes.
        val designDensity = remember(density, scale) { appDesignDensity(density, scale) }
        CompositionLocalProvider(LocalDensity provides designDensity) {
            content()
        }
    }
}

/**
 * The Box draws its children in order: the image, then a 55% black scrim over it, then the content
 * column on top.
 */
@Composable
private fun ProfileHeader(profile: OtherUserProfile?, count: UserSocialCount, onBack: () -> Unit, onMore: () -> Unit, onToggleFollow: () -> Unit, onPrivateChat: () -> Unit, onOpenShowcase: () -> Unit, onOpenLiveActivity: () -> Unit, onOpenFansGroup: () -> Unit, onMedalClick: (Medal) -> Unit) {
    Box(Modifier.fillMaxWidth().background(Color(0xFF21170D)).testTag("user_personal_header"), contentAlignment = Alignment.TopStart) {
        Image(painterResource(Res.drawable.figma_mine_profile_header), null, Modifier.matchParentSize(), alignment = Alignment.TopCenter, contentScale = ContentScale.FillWidth)
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.55f)))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // This reserves the status bar height so the navigation row starts below it.
            Spacer(Modifier.fillMaxWidth().height(UserPersonalLayout.statusBarHeight))
            ProfileNavigation(onBack, onMore)
            ProfileContent(profile, count, onToggleFollow, onPrivateChat, onMedalClick)
            // The grid flag is true only for a positive merchantId, so a null profile or a null
            // merchantId counts as 0 and gives false.
            ProfileCommercialGrid((profile?.merchantId ?: 0L) > 0L, onOpenShowcase, onOpenLiveActivity, onOpenFansGroup)
        }
    }
}
