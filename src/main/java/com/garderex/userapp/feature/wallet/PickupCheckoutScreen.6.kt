/*
 * Draws parts of the pickup checkout form: a hint overlay for a text field and a card listing
 * courier choices from PickupCheckoutState. The card turns the loaded shipping options into
 * (express type, name) pairs and shows at most one status line. It then draws one CourierRow per
 * option, handing onSelect to each row, and tapping the error text calls onRetry.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val PickupDivider = Color(0xFFF5F5F5)

// Decoration content of the pickup text field: shows the hint while the text is empty.
@Composable
private fun pickupTextFieldContent(
    innerText: String,
    hint: String,
    inner: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.CenterStart) {
        // Box stacks its children in order, so the hint is drawn first and the inner field sits
        // above it.
        if (innerText.isEmpty()) Text(hint, color = wTextHint, style = AppTypography.body)
        inner()
    }
}

@Composable
private fun CourierCard(
    state: PickupCheckoutState,
    onSelect: (Int) -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(horizontal = AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Falls back to the default courier list when no shipping options were loaded.
        val options: List<Pair<Int, String>> = state.shippingOptions
            ?.map { it.expressType to it.name }
            ?: listOf(2 to "顺丰陆运", 3 to "顺丰空运", 4 to "顺丰到付")
        // Loading outranks the error, and the empty message shows only when neither applies.
        // Options can be empty only if shippingOptions is an empty list, because null falls back
        // to the three defaults.
        when {
            state.shippingLoading -> Text("正在查询运费", color = wTextDark, style = AppTypography.body)
            state.shippingError != null -> Text(
                state.shippingError,
                color = wRedTip,
                style = AppTypography.body,
                modifier = Modifier.noRippleClickable(onRetry),
            )
            options.isEmpty() -> Text("暂无可用快递方式", color = wTextDark, style = AppTypography.body)
        }
        // The rows sit outside the when, so they appear even under the loading or error text.
        options.forEachIndexed { index, (type, name) ->
            CourierRow(type, name, state, onSelect)
            // Dividers go only between rows: three options give dividers after index 0 and 1, so
            // two in all.
            if (index < options.lastIndex) HorizontalDivider(color = PickupDivider)
        }
    }
}
