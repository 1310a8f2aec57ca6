/*
 * Keeps the recommender screen's reusable slot lambdas on one object: two RowScope button labels,
 * a loading indicator, an illustrated empty state and two retry labels. Each value is one lambda
 * instance reused wherever it is passed. The lazy item slots fill the list viewport, so their
 * content centres in the visible area.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.recommender_empty_character

// Shared slots of the recommender screen: dialog buttons, loading, empty and retry states.
object `ComposableSingletons$RecommenderScreenKt` {
    /**
     * No colour is given, so the label's colour comes from the button style or the surrounding
     * content colour.
     */
    internal val `lambda$2103422473`: @Composable RowScope.() -> Unit = {
        Text("关闭", style = AppTypography.button)
    }

    internal val `lambda$2142988461`: @Composable RowScope.() -> Unit = {
        Text("重新加载", style = AppTypography.button)
    }

    internal val `lambda$_1184713321`: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Gold) }
    }

    internal val `lambda$_547169533`: @Composable RowScope.() -> Unit = {
        Text("加载失败，点击重试", color = TextHint, style = AppTypography.body)
    }

    internal val `lambda$_207149665`: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.fillParentMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Both sides scale by 0.8, giving 115.2dp by 134.4dp and keeping the 144:168 ratio.
            // Fit then scales the drawable inside that box without cropping.
            Image(painterResource(Res.drawable.recommender_empty_character), null, modifier = Modifier.width((144.dp * 0.8f)).height((168.dp * 0.8f)), contentScale = ContentScale.Fit)
            Spacer(modifier = Modifier.height(AppSpacing.small))
            Text("暂无记录", color = TextHint, style = AppTypography.body)
        }
    }

    /**
     * Same label as the body-styled retry text, in the hint style.
     */
    internal val `lambda$464698884`: @Composable RowScope.() -> Unit = {
        Text("加载失败，点击重试", color = TextHint, style = AppTypography.hint)
    }
}
