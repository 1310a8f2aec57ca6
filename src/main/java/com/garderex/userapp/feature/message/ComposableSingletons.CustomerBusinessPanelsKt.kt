/*
 * Holds fixed text blocks for the customer business panels as shared instances created once and
 * reused: a gold reload label for a row slot, and lazy-list items marking the end of the order
 * list and empty old customer-service team and record lists.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

internal object `ComposableSingletons$CustomerBusinessPanelsKt` {
    /**
     * Gold body text so the reload label stands out inside its row slot.
     */
    val `lambda$223917828`: @Composable RowScope.() -> Unit = {
        Text(
            text = "重新加载",
            color = AppColors.textGold,
            style = AppTypography.body
        )
    }
    /**
     * Fills the item width and centers the text, so the end-of-orders note sits mid-row with small
     * vertical padding around it.
     */
    val `lambda$889278504`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "已显示全部订单",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = AppSpacing.small),
            color = AppColors.textHint,
            textAlign = TextAlign.Center,
            style = AppTypography.hint
        )
    }
    /**
     * No color is passed, so the text takes its color from the style or the surrounding content.
     */
    val `lambda$1549661131`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "暂无旧客服团队",
            style = AppTypography.body
        )
    }
    /**
     * Styled the same as the empty-team item above.
     */
    val `lambda$-1785664501`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "暂无旧客服记录",
            style = AppTypography.body
        )
    }
}
