/*
 * Shows a paged two-column grid of the user's local article drafts, with pull-to-refresh,
 * automatic paging and delete confirmation. ArticleDraftScreen reads its state from the
 * ArticleDraftViewModel's uiState and sends every user action back as an ArticleDraftEvent, so it
 * never changes draft data itself. The pure function shouldAutoLoadArticleDrafts decides when the
 * next page is requested, using the grid's scroll position and the loading flags. DraftGridCard
 * draws one draft, and noRippleClickable gives taps without visual feedback.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Article

/**
 * Opens a draft through onEditDraft and returns through onBack, either when the top bar is used or
 * when the view model emits NavigateBack.
 */
@Composable
fun ArticleDraftScreen(
    viewModel: ArticleDraftViewModel,
    onBack: () -> Unit = {},
    onEditDraft: (Article) -> Unit = {}
) {
    // Collection follows the lifecycle, so state stops updating while the screen is below STARTED
    // and resumes from the latest value.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val gridState = rememberLazyGridState()
    // Holds the id of the draft waiting for delete confirmation, and null while no dialog is
    // shown. Only this screen owns this value, and it is lost when the composable leaves
    // composition.
    var deleteTarget by remember { mutableStateOf<Long?>(null) }
    // The remember keys rebuild the derived state whenever the draft count or any loading or error
    // flag changes. Scroll changes alone are tracked by derivedStateOf and only cause a
    // recomposition when the boolean result flips.
    val shouldLoadMore by remember(gridState, state.drafts.size, state.hasMore, state.loading, state.refreshing, state.loadingMore, state.loadMoreError) {
        derivedStateOf {
            val visibleItems = gridState.layoutInfo.visibleItemsInfo
            // totalItemsCount counts the footer too. With 10 drafts the grid holds 11 items, so
            // the threshold is 11 - 3 = 8 and paging triggers once index 8 is visible.
            shouldAutoLoadArticleDrafts(
                lastVisibleItemIndex = visibleItems.lastOrNull()?.index ?: -1,
                totalItemsCount = gridState.layoutInfo.totalItemsCount,
                draftCount = state.drafts.size,
                userHasScrolled = gridState.firstVisibleItemIndex > 0 || gridState.firstVisibleItemScrollOffset > 0,
                hasMore = state.hasMore,
                loading = state.loading,
                refreshing = state.refreshing,
                loadingMore = state.loadingMore,
                hasLoadMoreError = state.loadMoreError != null
            )
        }
    }

    // Keyed on Unit, so the first load is sent once each time the screen enters composition, not
    // on recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(ArticleDraftEvent.Load) }
    // Only AllDeleted is acted on; any other effect is collected and ignored.
    LaunchedEffect(viewModel) { viewModel.effect.collect(ArticleDraftEffectCollector(onBack)) }
    // Fires only when shouldLoadMore changes. After a page finishes, loadingMore drops back to
    // false, and if the end is still near the flag flips to true again and requests the next page.
    LaunchedEffect(shouldLoadMore) { if (shouldLoadMore) viewModel.sendEvent(ArticleDraftEvent.LoadMore) }

    Column(Modifier.fillMaxSize().background(MineTokens.pageBgWarm)) {
        AppTopBar("本地草稿", "article_draft", onBack = onBack)

        // The refresh indicator is driven only by state.refreshing, so it stays visible until the
        // view model clears that flag.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { viewModel.sendEvent(ArticleDraftEvent.Refresh) },
            modifier = Modifier.weight(1f)
        ) {
            // The order of the branches matters. A spinner shows only when nothing is loaded yet,
            // and a load with existing drafts keeps the grid visible. An empty list shows the
            // error text with a retry button if there is an error, or the default empty message
            // otherwise.
            when {
                state.loading && state.drafts.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(AppSizes.progress),
                            color = AppColors.actionGold,
                            strokeWidth = AppBorders.progress
                        )
                    }

                state.drafts.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CommonEmptyState(title = state.error ?: "暂无本地草稿")
                            if (state.error != null) {
                                TextButton(onClick = { viewModel.sendEvent(ArticleDraftEvent.Load) }) { Text("重试") }
                            }
                        }
                    }

                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    state = gridState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(AppSpacing.small),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)
                ) {
                    // Keying by draft id keeps each card's identity across refreshes and
                    // deletions, so the scroll position stays on the right item.
                    items(state.drafts, key = { it.id }) { draft ->
                        DraftGridCard(
                            article = draft,
                            onClick = { onEditDraft(draft) },
                            onDelete = { deleteTarget = draft.id }
                        )
                    }
                    // The footer spans both columns and keeps a 40dp minimum height, even when it
                    // is empty because more pages remain and nothing is loading.
                    item("article_draft_footer", span = { GridItemSpan(2) }) {
                        Box(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The footer checks in this order: the loading spinner first, then the
                            // retry button for a failed page, then the end-of-list text. A retry
                            // sends LoadMore directly, because auto-paging stays blocked while
                            // loadMoreError is set.
                            when {
                                state.loadingMore -> CircularProgressIndicator(
                                    modifier = Modifier.size(AppSizes.progressButton),
                                    color = AppColors.actionGold,
                                    strokeWidth = AppBorders.progress
                                )
                                state.loadMoreError != null -> TextButton(
                                    onClick = { viewModel.sendEvent(ArticleDraftEvent.LoadMore) }
                                ) { Text("加载失败，点击重试") }
                                !state.hasMore -> Text(
                                    text = "我也是有底线的",
                                    color = MineTokens.textHint,
                                    style = AppTypography.hint
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // All three exits clear deleteTarget. Confirm sends Delete with the captured id before
    // clearing it, so the id cannot change between the tap and the event.
    deleteTarget?.let { draftId ->
        AppConfirmDialog(
            title = "提示",
            message = "确认删除?",
            confirmText = "确认",
            onConfirm = {
                viewModel.sendEvent(ArticleDraftEvent.Delete(draftId))
                deleteTarget = null
            },
            onDismissRequest = { deleteTarget = null },
            dismissText = "取消"
        )
    }
}

/**
 * Tapping the card body calls onClick, and the delete label calls onDelete through its own
 * clickable modifier.
 */
@Composable
private fun DraftGridCard(
    article: Article,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick)
    ) {
        // The cover is cropped to fill a width-to-height ratio of 0.75 (3:4), so cards in a row
        // line up no matter what size the source images are.
        Box(contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = article.coverImage,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(0.75f)
            )
            // The play badge sits over the cover's top-end corner, only for drafts that isVideo
            // reports as video.
            if (article.isVideo) {
                Box(
                    Modifier.align(Alignment.TopEnd)
                        .padding(AppSpacing.small)
                        .background(Color.Black.copy(alpha = 0.45f), AppShapes.tag)
                        .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(text = "▶", color = Color.White, style = AppTypography.assistLabel)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = article.title,
                    style = AppTypography.sectionTitle,
                    fontWeight = FontWeight.Bold,
                    color = MineTokens.textDark,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(AppSpacing.tiny))
                // A null or blank createTime shows a dash, so the line keeps its height and the
                // card layout does not jump.
                Text(
                    text = article.createTime.orEmpty().ifBlank { "—" },
                    style = AppTypography.hint,
                    color = MineTokens.textHint
                )
            }
            Text(
                text = "删除",
                color = MineTokens.textHint,
                style = AppTypography.hint,
                modifier = Modifier.noRippleClickable(onDelete)
            )
        }
    }
}

/**
 * This is a composable extension because it remembers state, so it can only be applied during
 * composition.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // The interaction source is remembered for each call site, so it survives recomposition.
    // Passing indication = null removes the ripple while keeping click handling and accessibility
    // semantics.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

// Paging starts only after the user has scrolled and the last visible item is within three of the end.
internal fun shouldAutoLoadArticleDrafts(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    draftCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean
): Boolean =
    draftCount > 0 &&
        userHasScrolled &&
        hasMore &&
        !loading &&
        !refreshing &&
        !loadingMore &&
        !hasLoadMoreError &&
        lastVisibleItemIndex >= totalItemsCount - 3
