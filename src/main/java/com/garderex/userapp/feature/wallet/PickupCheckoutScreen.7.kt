/*
 * Draws one selectable courier row in pickup checkout, with an icon, the courier name, a price or
 * label, and a selection mark. Prices come from the matching server shipping option in
 * PickupCheckoutState, or from a local freight calculation when there is none. Tapping the row
 * hands the courier type back through onSelect, and the caller updates state.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource

private val PickupThemeGold = AppColors.themePrimary

@Composable
private fun CourierRow(
    type: Int,
    name: String,
    state: PickupCheckoutState,
    onSelect: (Int) -> Unit
) {
    // A matching option supplies both prices. If shippingOptions is null or has no entry for this
    // type, the code uses calculatePickupFreight for one item: the base price ignores SVIP and the
    // shipping price uses state.isSvip.
    val option = state.shippingOptions?.firstOrNull { it.expressType == type }
    val baseFreight = option?.let { Money.ofYuan(it.baseFee) }
        ?: calculatePickupFreight(1, type, isSvip = false)
    val shippingFreight = option?.let { Money.ofYuan(it.shippingFee) }
        ?: calculatePickupFreight(1, type, state.isSvip)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .noRippleClickable { onSelect(type) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(pickupCourierIcon(type)),
            contentDescription = null,
            modifier = Modifier.size(34.dp)
        )
        Spacer(Modifier.width(AppSpacing.small))
        Text(name, style = AppTypography.body, color = WTextDark)
        Spacer(Modifier.width(AppSpacing.small))
        // Cash on delivery with nothing to prepay shows a label instead of a price.
        if (option?.cod ?: (type == 4) && shippingFreight.fen == 0L) {
            Text("到付", style = AppTypography.body, color = PickupThemeGold)
        } else {
            // The base price is struck through only when shipping is strictly cheaper. For
            // example, a 1200 fen base with 1000 fen shipping shows both prices, while equal
            // prices show one.
            if (shippingFreight.fen < baseFreight.fen) {
                Text(
                    text = "¥${baseFreight.formatYuan()}",
                    style = AppTypography.hint,
                    color = WTextHint,
                    textDecoration = TextDecoration.LineThrough
                )
                Spacer(Modifier.width(AppSpacing.small))
            }
            Text(
                text = "¥${shippingFreight.formatYuan()}",
                style = AppTypography.inlineAmount,
                color = AppColors.price
            )
        }
        Spacer(Modifier.weight(1f))
        // The row is marked when state.expressCompany equals this type.
        SelectionIcon(state.expressCompany == type)
    }
}
