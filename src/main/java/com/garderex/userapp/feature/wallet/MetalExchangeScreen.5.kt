/*
 * Two private composables build pieces of a wallet screen for exchanging metal by weight: a
 * compact numeric weight entry field and a row that shows the fee beside the account's weight
 * balance. Both are stateless. The caller owns the text and the numbers and passes them in on each
 * recomposition.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Red accent used only for the fee amount, so the charge stands out from the grey hint text.
 */
private val ExchangeFee = Color(0xFFE84C3D)

@Composable
private fun WeightInput(value: String, onValueChange: (String) -> Unit) {
    // The field does no filtering or parsing. Every edit goes straight to onValueChange, and the
    // caller must store it and pass it back as value, or the field will not update. The decimal
    // keyboard only picks which keyboard is offered.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .width(52.dp)
            .testTag("metal_exchange_weight_input"),
        singleLine = true,
        textStyle = AppTypography.body.copy(color = wTextDark, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        cursorBrush = SolidColor(wGold),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Placeholder shown while the field is empty
                if (value.isBlank()) {
                    // The placeholder uses the same colour and style as typed text, so an empty
                    // field reads as 0.
                    Text(
                        "0",
                        color = wTextDark,
                        lineHeight = AppTypography.body.lineHeight,
                        style = AppTypography.body
                    )
                }
                // inner() draws the real text and cursor. The Box centres it over the placeholder,
                // so both share the same spot.
                inner()
            }
        }
    )
}

@Composable
private fun FeeAndBalanceRow(totalFee: Double, feePerGram: Double, accountWeight: Double) {
    // SpaceBetween pins the fee group to the start and the account weight to the end, whatever the
    // width of either.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = AppSpacing.tiny),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("手续费", color = wTextHint, style = AppTypography.hint)
            Spacer(Modifier.width(AppSpacing.compact))
            Text(
                "¥ ${fmt2(totalFee)}",
                color = ExchangeFee,
                fontWeight = FontWeight.Bold,
                style = AppTypography.hint
            )
        }
        // The balance is end-aligned text.
        Text(
            text = "账户克重: ${fmt3(accountWeight)}克",
            color = wTextHint,
            textAlign = TextAlign.End,
            style = AppTypography.hint
        )
    }
}
