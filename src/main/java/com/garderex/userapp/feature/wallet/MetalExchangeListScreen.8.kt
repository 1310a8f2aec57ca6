/*
 * Renders parts of a paged metal-exchange list. The empty state is a single full-size item inside
 * a LazyColumn bound to the caller's LazyListState. The footer has a fixed height and shows
 * loading, error or end-of-data text. Small helpers decide whether a reservation's pickup action
 * allows going to withdrawal, and map a metal type code to an icon and a display name.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MaterialReservation
import org.jetbrains.compose.resources.DrawableResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.metal_platinum
import userapp.shared.generated.resources.metal_silver
import userapp.shared.generated.resources.shop_gold

private val ExchangeSecondaryText = Color(0xFF888888)

private val ExchangeTabText = Color(0xFF666666)

@Composable
private fun ExchangeEmptyList(
    listState: LazyListState,
    title: String,
    onRefresh: () -> Unit,
) {
    // Keeping the empty state inside a LazyColumn with the shared listState means the caller still
    // owns the scroll state when there are no rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
    ) {
        item {
            // fillParentMaxSize makes the single item take the whole list viewport instead of only
            // its own height.
            CommonStatusContent(
                type = CommonStatusType.EMPTY,
                onRefresh = onRefresh,
                modifier = Modifier.fillParentMaxSize(),
                emptyTitle = title,
                actionText = "刷新",
            )
        }
    }
}

@Composable
private fun ExchangeListFooter(
    loadingMore: Boolean,
    loadMoreError: String?,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets priority: loading hides any error, and an error hides the end marker.
        // When hasMore is true and there is no loading or error, the box is empty but still takes
        // 48dp.
        when {
            loadingMore ->
                Text(
                    text = "加载中...",
                    color = ExchangeSecondaryText,
                    style = AppTypography.hint,
                )

            // Only the error state is clickable, and a tap retries through onLoadMore.
            loadMoreError != null ->
                Text(
                    text = "加载失败，点击重试",
                    color = ExchangeTabText,
                    style = AppTypography.hint,
                    modifier = Modifier.clickable(onClick = onLoadMore),
                )

            !hasMore ->
                Text(
                    text = "没有更多了",
                    color = ExchangeSecondaryText,
                    style = AppTypography.hint,
                )
        }
    }
}

/**
 * Any other pickupAction value, including null, returns false.
 */
fun reservationCanGoToWithdraw(reservation: MaterialReservation): Boolean =
    reservation.pickupAction == "CREATE_ORDER" || reservation.pickupAction == "CONTINUE_PAYMENT"

/**
 * Code 2 gives platinum and 3 gives silver. Every other code falls back to the gold icon.
 */
private fun metalIcon(metalType: Int): DrawableResource =
    when (metalType) {
        2 -> Res.drawable.metal_platinum
        3 -> Res.drawable.metal_silver
        else -> Res.drawable.shop_gold
    }

/**
 * Uses the same code mapping as metalIcon, so a change to one needs the same change to the other
 * to keep the name and icon matching.
 */
private fun exchangeMetalName(metalType: Int): String =
    when (metalType) {
        2 -> "铂金"
        3 -> "白银"
        else -> "黄金"
    }
