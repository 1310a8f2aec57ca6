/*
 * Keeps the merchant settle top bar's title slot on an object, so one lambda instance is reused as
 * the bar's title content.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garderex.userapp.core.ui.theme.AppTypography

// Shared top bar title of the merchant settle screen.
object `ComposableSingletons$MerchantSettleScreenKt` {
    /**
     * Uses pageTitle but overrides its weight to Medium while keeping that style's own line
     * height.
     */
    internal val `lambda$1005964672`: @Composable BoxScope.(String) -> Unit = { title ->
        Text(title, color = TextDark, style = AppTypography.pageTitle, fontWeight = FontWeight.Medium, lineHeight = AppTypography.pageTitle.lineHeight)
    }
}
