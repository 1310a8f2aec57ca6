package com.garderex.userapp.feature.review

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.theme.AppTypography

// Content of the text button that retries a failed load.
val retryLoadLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "加载失败，点击重试",
        color = ReviewSub,
        style = AppTypography.hint
    )
}
