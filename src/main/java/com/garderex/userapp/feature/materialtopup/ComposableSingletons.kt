package com.garderex.userapp.feature.materialtopup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * 作用：承接余料补充确认弹窗相关 Compose 单例 lambda。
 */
public object ComposableSingletons {

    /**
     * 作用：缓存余料补充确认弹窗“取消”按钮内容 lambda，避免重组时重复分配。
     */
    internal val lambda_1971328043: @Composable RowScope.() -> Unit = { Text(text =
        "取消", style = AppTypography.button) }
}
