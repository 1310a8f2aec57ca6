/*
 * Renders the wallet records body from a WalletRecordsState held in a Compose State.
 * WalletRecordsPullContent shows one of three views: a full-screen spinner while loading, a status
 * page when there are no records, or a lazy list of WalletRecordItem rows that ends in a footer.
 * Retry and load-more taps go back to WalletRecordsViewModel as WalletRecordsEvent values. Tapping
 * a row only writes that record into the caller's selectedRecord state.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletActivityRecord

/**
 * Shared accent for income amounts, income bullets and every progress indicator here, so changing
 * it recolors all of them.
 */
private val RecordsGold = Color(0xFFF8C008)
private val RecordsHint = AppColors.textHint

/**
 * One tappable record row: a small round bullet, the title and time stacked in the middle, and the
 * signed amount on the right.
 */
@Composable
private fun WalletRecordItem(
    record: WalletActivityRecord,
    onClick: () -> Unit
) {
    // Income is judged only by a leading plus sign, so "+20" counts as income while "-5" and an
    // unsigned "20" both render as deductions.
    val isIncome = record.amount.startsWith("+")
    // 左侧用小实心点提升扫描性，不额外引入彩色背景。
    val bulletSize = AppSpacing.small + AppSpacing.xxs
    // 把获得记录和消耗记录的颜色区分开，仍避免单独引入绿色。
    val indicator = if (isIncome) RecordsGold else RecordsHint
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            Modifier
                .size(bulletSize)
                .background(indicator, CircleShape)
        )
        // weight(1f) gives this column the width left after the bullet and the amount, so a long
        // title is ellipsized instead of pushing the amount out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
        ) {
            Text(
                text = record.title,
                style = AppTypography.listItemTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = AppColors.textPrimary  // 标题颜色
            )
            Text(record.time, color = AppColors.textSecondary, style = AppTypography.description, maxLines = 1)
        }
        // 金额只用金色和灰色区分收入与扣减。
        Text(
            text = record.amount,
            style = AppTypography.listItemTitle,
            color = if (isIncome) RecordsGold else AppColors.textSecondary,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Label for the footer button shown after a load-more failure. Tapping that button sends LoadMore
 * again.
 */
@Composable
private fun LoadMoreLabel() {
    Text("点击重试", color = RecordsGold, style = AppTypography.description)
}

@Composable
internal fun WalletRecordsPullContent(
    listState: LazyListState,
    state: State<WalletRecordsState>,
    viewModel: WalletRecordsViewModel,
    selectedRecord: MutableState<WalletActivityRecord?>,
    contentBox: BoxScope
) {
    // Branch order matters: isLoading wins even when records already exist, and an error is shown
    // full screen only when the list is empty.
    when {
        state.value.isLoading -> {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = RecordsGold) }
        }

        // 列表为空时：有错误展示错误文案和重试，否则展示空态。
        state.value.records.isEmpty() -> {
            // When there is an error, inferCommonStatusType classifies it using a fixed fallback
            // title. When there is none, the page is the plain EMPTY type.
            val type = state.value.error?.let { inferCommonStatusType("流水加载失败", it) } ?: CommonStatusType.EMPTY
            // onRetry stays null unless there is an error. In the error case the title is dropped
            // and the error text becomes the message. The retry lambda is remembered per
            // viewModel, so each recomposition passes the same instance.
            CommonStatusContent(
                classification = type,
                onRetry = if (state.value.error == null) null else remember(viewModel) {
                    { viewModel.sendEvent(WalletRecordsEvent.Retry) }
                },
                modifier = Modifier.fillMaxSize(),
                title = "暂无数据".takeIf { state.value.error == null },
                message = state.value.error ?: "这里暂时没有流水记录"
            )
        }

        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(AppSpacing.small, AppSpacing.small, AppSpacing.small, AppSpacing.small),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            content = remember<LazyListScope.() -> Unit>(state, viewModel) {
                {
                    // The enclosing content lambda is remembered per State object and viewModel,
                    // and it reads state.value each time it runs, so it still sees new records.
                    // LazyColumn rejects duplicate keys, so every record.key must be unique.
                    items(state.value.records, key = { it.key }) { record ->
                        WalletRecordItem(record) { selectedRecord.value = record }
                    }
                    // 列表底部：加载更多中、加载失败可重试、没有更多。
                    item {
                        // The footer keeps at least 42dp of height and adds navigation bar
                        // padding, so it is not drawn under the system bar.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 42.dp)
                                .navigationBarsPadding(),
                            contentAlignment = Alignment.Center
                        ) {
                            // The checks run in order: a running load-more shows a spinner, then a
                            // load-more error shows the retry button, then the end-of-list text.
                            // When more pages remain and nothing is pending, the box stays empty.
                            when {
                                state.value.isLoadingMore -> CircularProgressIndicator(
                                    modifier = Modifier.size(AppSizes.progressButton),
                                    color = RecordsGold,
                                    strokeWidth = AppBorders.progress
                                )

                                state.value.loadMoreError != null -> TextButton(
                                    onClick = remember(viewModel) {
                                        { viewModel.sendEvent(WalletRecordsEvent.LoadMore) }
                                    }
                                ) {
                                    LoadMoreLabel()
                                }

                                !state.value.hasMore -> Text(
                                    "没有更多了",
                                    color = RecordsHint,
                                    style = AppTypography.hint
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
