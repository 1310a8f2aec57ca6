/*
 * Renders the body of the stock records page inside a pull-to-refresh box, choosing one of three
 * views from a WalletRecordsState: a centered spinner, a status panel, or a lazily built list. The
 * caller owns the LazyListState and both callbacks. Retry is wired only to the status panel, and
 * load-more only to the list footer. State flags are checked in a fixed order, so isLoading hides
 * both records and error.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Both colors are read once from the theme at file level and shared by the spinners and the
 * end-of-list hint.
 */
private val StockRecordsHint = AppColors.textHint
private val StockRecordsGold = AppColors.actionGold

// Pull-to-refresh content of the stock records page: a spinner while loading,
// an empty or error status, or the scrolling list with its load-more footer.
@Composable
private fun BoxScope.StockRecordsPullContent(
    state: WalletRecordsState,
    listState: LazyListState,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit
) {
    // Branch order matters: while isLoading is true, any records already held are not shown and
    // only the full-screen spinner appears.
    when {
        state.isLoading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = StockRecordsGold)
        }
        // An empty list with an error shows the error text, a retry action and a type inferred
        // from that error, with no title. With no error it shows the empty type, the fixed empty
        // message and a title, and no retry.
        state.records.isEmpty() -> CommonStatusContent(
            type = state.error?.let { inferCommonStatusType("流水加载失败", it) } ?: CommonStatusType.EMPTY,
            message = state.error ?: "这里暂时没有出入库记录",
            onRetry = if (state.error != null) onRetry else null,
            title = if (state.error == null) "暂无记录" else null,
            modifier = Modifier.fillMaxSize()
        )
        else -> LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("stock_records_list"),
            state = listState,
            contentPadding = PaddingValues(
                start = StockRecordsLayout.cardHorizontalPadding,
                top = StockRecordsLayout.cardVerticalGap,
                end = StockRecordsLayout.cardHorizontalPadding,
                bottom = AppSpacing.section
            ),
            verticalArrangement = Arrangement.spacedBy(StockRecordsLayout.cardVerticalGap)
        ) {
            // Rows are keyed by each record's key, so keys must be unique within records, since
            // LazyColumn throws on duplicate keys.
            items(
                items = state.records,
                key = { it.key }
            ) { record ->
                StockRecordItem(record)
            }

            // Footer: load-more progress, retry button, or end-of-list hint
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 42.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Checked in order: an in-flight page load wins over an earlier loadMoreError,
                    // and the end hint shows only when hasMore is false. If more pages exist and
                    // nothing is loading or failed, the box stays empty but keeps its 42 dp
                    // minimum height.
                    when {
                        state.isLoadingMore -> CircularProgressIndicator(
                            modifier = Modifier.size(AppSizes.progressButton),
                            color = StockRecordsGold,
                            strokeWidth = AppBorders.progress
                        )
                        state.loadMoreError != null -> TextButton(onClick = onLoadMore) {
                        }
                        !state.hasMore -> Text(
                            text = "暂无更多",
                            color = StockRecordsHint,
                            style = AppTypography.hint
                        )
                    }
                }
            }
        }
    }
}
