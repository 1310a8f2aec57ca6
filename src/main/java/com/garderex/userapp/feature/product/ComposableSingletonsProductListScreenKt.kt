/*
 * Holds three composable lambdas as fields of one internal object, so each is created once and the
 * same instance is reused on every use. One is an empty box content, one is a loading grid cell
 * and one is a retry button label. The two visible pieces share the SearchGoldText colour.
 */
package com.garderex.userapp.feature.product

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Being an object, its vals are initialized once on first access and then shared.
 */
internal object ComposableSingletonsProductListScreenKt {
    // Page scaffold content that draws nothing.
    val `lambda$53172740`: @Composable BoxScope.() -> Unit = {}

    // Loading indicator shown as a grid item while more products load.
    val `lambda$-1688573544`: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(220.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The fixed 220dp height keeps the loading cell from collapsing around the 28dp
            // indicator, so the indicator stays centered in the cell.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = SearchGoldText,
            )
        }
    }

    // Label of the retry button shown after a failed load.
    val `lambda$1119649989`: @Composable RowScope.() -> Unit = {
        Text(
            text = "加载失败，点击重试",
            color = SearchGoldText,
            style = AppTypography.hint,
        )
    }
}
