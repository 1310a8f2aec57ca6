/*
 * Renders the fulfilment card of the pickup checkout as one rounded card made of a two-tab switch,
 * the section for the chosen mode, and a footer with the reserved metal's name and weight. The
 * card holds no state of its own. It reads deliveryType from PickupCheckoutState and reports tab
 * taps, address taps and name or phone edits through callbacks, so it changes only when the caller
 * passes back updated state.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_gold

/**
 * Both dividers use this colour, so the tab row, the mode section and the metal row are split the
 * same way.
 */
private val PickupDivider = Color(0xFFF5F5F5)

// Card for choosing express delivery or store pickup, followed by the
// address or store section and the reserved metal with its weight.
@Composable
private fun FulfillmentCard(
    state: PickupCheckoutState,
    reservationWeight: String,
    metalName: String,
    onSelectDelivery: (Int) -> Unit,
    onSelectAddress: () -> Unit,
    onNameChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
) {
    // The clip comes before the background so the fill follows the card shape instead of a plain
    // rectangle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg),
    ) {
        // Equal weights give each tab half the row, and heightIn keeps the row at least 50dp tall.
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)) {
            // A tab is selected when deliveryType equals its own code (1 here, 2 below), and
            // tapping it passes that same code to onSelectDelivery.
            DeliveryTab("快递配送", state.deliveryType == 1, { onSelectDelivery(1) }, Modifier.weight(1f))
            DeliveryTab("门店自提", state.deliveryType == 2, { onSelectDelivery(2) }, Modifier.weight(1f).testTag("pickup_delivery_self"))
        }
        HorizontalDivider(color = PickupDivider)

        // Only code 1 shows the address section, and any other value falls through to the store
        // fields.
        if (state.deliveryType == 1) {
            PickupAddressContent(state = state, onSelectAddress = onSelectAddress)
        } else {
            PickupStoreContent(state = state, onNameChanged = onNameChanged, onPhoneChanged = onPhoneChanged)
        }
        HorizontalDivider(color = PickupDivider)

        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painter = painterResource(Res.drawable.shop_gold), contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(AppSpacing.small))
            // The weight lets the name fill the leftover width, which pushes the weight tag to the
            // row's end.
            Text(metalName, modifier = Modifier.weight(1f), color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            // The unit is appended after formatting, so if formatPickupWeight returns "12.5", the
            // tag reads "12.5g".
            Text(
                formatPickupWeight(reservationWeight) + "g",
                modifier = Modifier.clip(AppShapes.tag).background(Color(0x14C58003)).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                color = AppColors.textGold,
                style = AppTypography.body,
            )
        }
    }
}
