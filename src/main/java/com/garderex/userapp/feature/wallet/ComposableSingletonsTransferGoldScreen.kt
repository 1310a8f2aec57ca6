/*
 * Supplies the back-arrow icon for the transfer-gold screen as BoxScope content. It draws a shared
 * drawable resource at a fixed 24 dp with a content description for accessibility, and applies no
 * tint.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_settings_back_vector

internal val transferGoldBackIcon: @Composable BoxScope.() -> Unit = {
    Image(
        painter = painterResource(Res.drawable.figma_settings_back_vector),
        contentDescription = "返回",
        modifier = Modifier.size(24.dp)
    )
}
