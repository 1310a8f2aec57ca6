/*
 * Shows a gold, hint-styled message meaning "load failed, tap to retry". The text has no click
 * handler of its own, so the retry must be wired up by the caller.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

private val Gold = AppColors.actionGold

@Composable
fun RowScope.OrderCenterLoadFailedMessage() {
    Text(
        text = "加载失败，点击重试",
        color = Gold,
        style = AppTypography.hint,
    )
}
