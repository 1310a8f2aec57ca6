/*
 * Fixed composable lambdas for the cart screen: a back icon for a box slot, plus an offline notice
 * and a spacer as lazy-list items, each built once and reused.
 */
package com.garderex.userapp.feature.cart

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_cart_back_vector

@Suppress("FunctionName")
internal object `ComposableSingletons$CartScreenKt` {
    /**
     * The icon is always drawn at 24dp, and its content description gives screen readers a label
     * because the image has no visible text.
     */
    internal val `lambda$1240541282`: @Composable (BoxScope.() -> Unit) = { Image(painter = painterResource(Res.drawable.figma_cart_back_vector), contentDescription = "返回", modifier = Modifier.size(24.dp)) }

    /**
     * Shown while offline to say the local cart is on screen and that syncing will be retried on
     * return to the foreground, drawn in price red with the hint style and small horizontal, tiny
     * vertical padding.
     */
    internal val `lambda$1798568600`: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "当前离线，展示本地购物车，回到前台将自动重试同步",
            color = PriceRed,
            style = AppTypography.hint,
            modifier = Modifier.padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
        )
    }

    /**
     * This item draws nothing and only adds a medium vertical gap between its neighbours in the
     * list.
     */
    internal val `lambda$1549193663`: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(AppSpacing.medium)) }
}
