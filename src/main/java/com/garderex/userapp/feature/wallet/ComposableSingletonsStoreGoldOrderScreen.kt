/*
 * Defines reusable slot content for the store-gold order screen: two gray retry prompts for
 * row-based slots and a tiny spacer item for lazy lists.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * This has the same prompt text as storeGoldRetryHintButtonContent; only the style differs, body
 * here and hint there, so pick the one that matches the surrounding text size.
 */
internal val storeGoldRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "加载失败，点击重试",
        color = wTextGray,
        style = AppTypography.body
    )
}
internal val storeGoldTinySpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(AppSpacing.tiny))
}
internal val storeGoldRetryHintButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "加载失败，点击重试",
        color = wTextGray,
        style = AppTypography.hint
    )
}
