/*
 * Provides the back icon for the wallet page top bar by reusing the row_arrow drawable rather than
 * a dedicated back graphic.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.row_arrow

/**
 * The wXextDark tint makes the arrow follow the page text color whatever the drawable's own fill
 * is, and the graphicsLayer flip happens at draw time, leaving the 24 dp layout size unchanged.
 */
internal val walletPageTopBarBackIcon: @Composable BoxScope.() -> Unit = {
    Image(
        painter = painterResource(Res.drawable.row_arrow),
        contentDescription = "返回",
        modifier = Modifier.size(24.dp)
            // Mirror the row arrow so it points back.
            .graphicsLayer { scaleX = -1f },
        colorFilter = ColorFilter.tint(wTextDark)
    )
}
