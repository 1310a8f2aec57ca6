/*
 * Holds composable lambdas for the pickup-date dialog's title and its button labels, each styled
 * from AppTypography. None captures state, so each field is built once and passed as slot content
 * wherever the calendar needs it.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * The title and the cancel label each appear twice with identical content as separate instances,
 * so editing the text of one field leaves its twin unchanged.
 */
internal object `ComposableSingletons$GroupBuyPickupCalendarKt` {
    // Retry button label.
    internal val `lambda$_1481977076`: @Composable RowScope.() -> Unit = {
        Text("重试", style = AppTypography.button)
    }

    // Cancel button label.
    internal val `lambda$_1009637430`: @Composable RowScope.() -> Unit = {
        Text("取消", style = AppTypography.button)
    }

    // Dialog title.
    internal val `lambda$_711371917`: @Composable () -> Unit = {
        Text("选择预约自提日期", style = AppTypography.sectionTitle)
    }

    // Confirm button label.
    internal val `lambda$125911130`: @Composable RowScope.() -> Unit = {
        Text("确定", style = AppTypography.button)
    }

    // Cancel button label.
    internal val `lambda$_143254248`: @Composable RowScope.() -> Unit = {
        Text("取消", style = AppTypography.button)
    }

    // Dialog title.
    internal val `lambda$2033368869`: @Composable () -> Unit = {
        Text("选择预约自提日期", style = AppTypography.sectionTitle)
    }
}
