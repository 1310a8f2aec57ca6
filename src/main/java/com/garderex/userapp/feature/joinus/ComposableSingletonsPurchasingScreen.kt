/*
 * Keeps the purchasing screen's reusable slot lambdas on one object. They are a top bar title, a
 * centred loading indicator and an empty message for lazy list items, and two retry labels that
 * differ only in text style. Each value is one lambda instance shared by every place that passes
 * it.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.garderex.userapp.core.ui.theme.AppTypography

// Shared slots of the purchasing screen: title, loading, empty and retry states.
object `ComposableSingletons$PurchasingScreenKt` {
    /**
     * Same layout as the merchant settle title, coloured ApplyDark.
     */
    internal val `lambda$_871062140`: @Composable BoxScope.(String) -> Unit = { title ->
        Text(title, color = ApplyDark, style = AppTypography.pageTitle, fontWeight = FontWeight.Medium, lineHeight = AppTypography.pageTitle.lineHeight)
    }

    /**
     * fillParentMaxSize stretches the item to the lazy list's viewport, so the spinner centres in
     * the visible area rather than at the top.
     */
    internal val `lambda$_196519978`: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Gold) }
    }

    internal val `lambda$1480853058`: @Composable RowScope.() -> Unit = {
        Text("加载失败，点击重试", color = TextHint, style = AppTypography.body)
    }

    internal val `lambda$_1508139554`: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) { Text("暂无收入记录", color = TextHint, style = AppTypography.body) }
    }

    /**
     * Same label as the body-styled retry text, in the hint style.
     */
    internal val `lambda$_1991810045`: @Composable RowScope.() -> Unit = {
        Text("加载失败，点击重试", color = TextHint, style = AppTypography.hint)
    }
}
