/*
 * Holds two composable lambdas for the top bar: a back icon and a one-line title. They live as
 * properties of one object, so each lambda is created once and the same instance is reused on
 * every recomposition. Both run in a BoxScope, so the caller's Box decides their alignment.
 */
package com.garderex.userapp.feature.goldboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_back_vector

// Compose 单例 lambda：顶栏返回图标与标题。
internal object ComposableSingletons {

    /**
     * Draws a 20dp back image shifted 1.5dp right and 1dp down. Its content description gives
     * screen readers a label for it.
     */
    val backIcon: @Composable (BoxScope.() -> Unit) = {
        Image(
            painter = painterResource(Res.drawable.figma_order_back_vector),
            contentDescription = "返回",
            modifier = Modifier
                .size(20.dp)
                .offset(x = (1.5).dp, y = (1.0).dp),
        )
    }

    /**
     * The caller passes in the title string. It is drawn bold in the page-title style, on one
     * line, and nudged 1dp down to line up with the back icon.
     */
    val titleContent: @Composable (BoxScope.(String) -> Unit) = { title ->
        Text(
            text = title,
            modifier = Modifier.offset(y = (1.0).dp),
            color = TextPrimary,
            style = AppTypography.pageTitle,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            letterSpacing = AppTypography.letterSpacing,
        )
    }
}
