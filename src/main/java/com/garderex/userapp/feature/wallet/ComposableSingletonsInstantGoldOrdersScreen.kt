/*
 * Holds fixed composable lambdas for the instant-gold orders screen: three text labels typed as
 * RowScope content for row-based slots such as button bodies, and two LazyItemScope items for the
 * loading and empty states of a lazy list. Because each is a top-level val, every caller shares
 * the same instance.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppTypography

internal val instantGoldViewScrapButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "查看余料",
        style = AppTypography.body
    )
}
internal val instantGoldViewDepositRecordsButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "查看存入记录",
        style = AppTypography.body
    )
}
internal val instantGoldRefreshButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "刷新",
        style = AppTypography.body
    )
}
/**
 * The spinner is sized by the shared AppSizes.progress token rather than a local dp value.
 */
internal val instantGoldLoadingItem: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier.size(AppSizes.progress)
    )
}
internal val instantGoldEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "暂无买金秒到订单",
        style = AppTypography.body
    )
}
