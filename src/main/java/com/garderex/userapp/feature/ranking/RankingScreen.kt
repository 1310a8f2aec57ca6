/*
 * Shows the VIP ranking screen and defines the colours, gradients and text styles for its podium
 * and header. The public composable collects the ViewModel's UI state, requests the first load,
 * and forwards each state field to a RankingScreen overload that takes plain values. User actions
 * go back to the ViewModel as RankingEvent values.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.LocalCurrentUserId
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto

// Colours, brushes and text styles used by the ranking podium and header.
private val RankingBg = AppColors.surfaceMuted
private val RankingGold = AppColors.actionGold
private val RankingDeepGold = AppColors.textGold
private val RankingDark = AppColors.textPrimary
private val RankingHeaderTop = Color(0xFF0F0E0A)
private val RankingStatusBar = Color(0xFF12100B)
private val RankingNavBrush = Brush.verticalGradient(0f to Color(0xFF15110C), 1f to Color(0xFF1A140D))
/**
 * The gradient has three stops, and the middle one sits at 0.596 of the brush's height.
 */
private val RankingPodiumBrush = Brush.verticalGradient(
    0f to Color(0xFF1A140D),
    0.596f to Color(0xFF2B1E12),
    1f to Color(0xFF44321A),
)

/**
 * Each style copies its base typography and overrides only the fields named, so every other
 * attribute follows the theme.
 */
private val PodiumNameStyle = AppTypography.body.copy(
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold,
    lineHeight = 16.sp,
)

private val PodiumLevelStyle = AppTypography.assistLabel.copy(
    fontSize = 9.sp,
    fontWeight = FontWeight.Medium,
    lineHeight = 11.sp,
)

/**
 * Unlike the other podium styles, this one keeps the base assistLabel font size.
 */
private val PodiumSecondaryStyle = AppTypography.assistLabel.copy(
    fontWeight = FontWeight.Medium,
    lineHeight = 13.sp,
)

private val PodiumRankStyle = AppTypography.bottomTabLabel.copy(
    fontWeight = FontWeight.Black,
)

@Composable
fun RankingScreen(
    viewModel: RankingViewModel,
    onBack: () -> Unit = {},
    onUserClick: (RankingUser) -> Unit = {},
    onShare: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen does not take state
    // updates in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The Unit key makes this run once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(RankingEvent.Load) }

    val currentUserId = LocalCurrentUserId.current
    // remember(viewModel) keeps the callback instances stable across recompositions. Retry and
    // refresh both send Refresh, so a retry after an error reloads from the start.
    RankingScreen(
        onBack = onBack,
        topThree = state.topThree,
        others = state.others,
        currentUserId = currentUserId,
        currentUser = state.currentUser,
        currentRank = state.currentRank,
        currentRankLoading = state.currentRankLoading,
        loading = state.loading,
        refreshing = state.refreshing,
        loadingMore = state.loadingMore,
        hasMore = state.hasMore,
        loadMoreError = state.loadMoreError,
        errorMessage = state.errorMessage,
        onRefresh = remember(viewModel) { { viewModel.sendEvent(RankingEvent.Refresh) } },
        onRetry = remember(viewModel) { { viewModel.sendEvent(RankingEvent.Refresh) } },
        onLoadMore = remember(viewModel) { { viewModel.sendEvent(RankingEvent.LoadMore) } },
        onUserClick = onUserClick,
        onShare = onShare,
    )
}
