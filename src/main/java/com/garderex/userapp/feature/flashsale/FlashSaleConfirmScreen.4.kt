/*
 * Renders the checkout's express-delivery picker: a titled column that shows either a message or
 * an equal-width row of selectable cards, one card per shipping option. Options come from server
 * quotes when they exist, and otherwise from the default expressOptions list. Each card compares
 * its type with selectedType to decide its highlight and reports taps through onSelect, so the
 * caller holds the selection state. For each card, the quote decides whether it reads as cash on
 * delivery or shows a price, possibly beside a struck-through original; without a quote, the local
 * fee and isSvip decide.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.data.remote.api.CheckoutShippingOption

/**
 * GoldPrimary colours the selected card's border and any price that is selected or discounted.
 */
private val GoldPrimary = Color(0xFFF8C008)
private val TextDark = Color(0xFF282828)
private val TextHint = AppColors.textHint

@Composable
private fun ExpressSection(
    selectedType: Int,
    isSvip: Boolean,
    quotes: List<CheckoutShippingOption>?,
    shippingError: String?,
    onSelect: (ExpressOption) -> Unit
) {
    val shape = AppShapes.card

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("快递方式")

        // An error message takes precedence over everything else. A non-null but empty quote list
        // shows the fallback text, while a null list with no error falls through to the default
        // options.
        if (shippingError != null || (quotes != null && quotes.isEmpty())) {
            Text(
                text = shippingError ?: "暂无可用快递方式",
                color = TextHint,
                style = AppTypography.body
            )
            return@Column
        }

        // Options built from quotes carry fee 0, so their price text always comes from the quote's
        // strings; only the default options use the fee field.
        val options = quotes
            ?.map { quote -> ExpressOption(quote.expressType, quote.name, 0, quote) }
            ?: expressOptions

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top
        ) {
            options.forEach { option ->
                val selected = selectedType == option.type
                // Keying on onSelect and option keeps the same lambda across recompositions, so
                // clickable does not receive a new callback on each pass.
                val onClick = remember(onSelect, option) { { onSelect(option) } }
                // weight(1f) splits the row evenly, so three options each take a third of the
                // width.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp)
                        .clip(shape)
                        .background(if (selected) Color(0xFFFFFDF5) else AppColors.surfaceMuted)
                        .border(
                            width = if (selected) AppBorders.emphasis else AppBorders.standard,
                            color = if (selected) GoldPrimary else AppColors.border,
                            shape = shape
                        )
                        .clickable(onClick = onClick)
                        .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.compact),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = option.label,
                        color = TextDark,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        style = AppTypography.body
                    )
                    // With a quote, a card counts as cash on delivery only when cod is set and
                    // shippingFee parses to zero, so "0.00" qualifies and a non-numeric fee does
                    // not. Without a quote, a zero fee alone means cash on delivery.
                    val isCodOption = option.quote?.let { quote ->
                        quote.cod && quote.shippingFee.toDoubleOrNull() == 0.0
                    } ?: (option.fee == 0)
                    // With a quote, the discount shows whenever baseFee exceeds shippingFee, for
                    // example a base of 12 and a shipping fee of 6. Without a quote, SVIP status
                    // alone decides.
                    val showSvipDiscount = option.quote?.let { quote ->
                        quote.baseFee.toDouble() > quote.shippingFee.toDouble()
                    } ?: isSvip
                    if (isCodOption) {
                        Text(
                            text = "到付",
                            color = if (selected) GoldPrimary else TextHint,
                            maxLines = 1,
                            style = AppTypography.hint
                        )
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppSpacing.micro),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (showSvipDiscount) {
                                // The struck-through original uses the quote's baseFee, or the
                                // full default fee when there is no quote.
                                Text(
                                    text = "¥${option.quote?.baseFee ?: option.fee}",
                                    color = TextHint,
                                    textDecoration = TextDecoration.LineThrough,
                                    maxLines = 1,
                                    style = AppTypography.assistLabel
                                )
                            }
                            // Without a quote, SVIP members see half of the default fee
                            val price = option.quote?.shippingFee
                                ?: if (isSvip) formatExpressFee(option.fee / 2.0) else option.fee
                            // For example, a default option with fee 12 shown to an SVIP member
                            // displays ¥12 struck through beside the value from
                            // formatExpressFee(6.0).
                            Text(
                                text = "¥$price",
                                color = if (selected || showSvipDiscount) GoldPrimary else TextHint,
                                maxLines = 1,
                                style = AppTypography.hint
                            )
                        }
                    }
                }
            }
        }
    }
}
