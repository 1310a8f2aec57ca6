/*
 * Draws one row of a selectable pickup-address list from the entry at index in items. The
 * recipient, phone and address text sit on the left, a selection mark on the right, and a divider
 * follows the row. Tapping the row reports the address id through onSelect, and the caller decides
 * which id comes back as selectedAddressId.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address

@Composable
private fun PickupAddressItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Address>,
    onSelect: (Long) -> Unit,
    selectedAddressId: Long?
) {
    // Index must be within items, or this lookup throws before anything is drawn.
    val address = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable { onSelect(address.id) }
            .padding(vertical = AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 gives the text column all the width left after the spacer and icon, so long
        // text is squeezed instead of pushing the icon out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = address.recipient + "  " + address.phone,
                color = wTextDark,
                fontWeight = FontWeight.SemiBold,
                style = AppTypography.body
            )
            Spacer(Modifier.height(AppSpacing.tiny))
            // The address text is capped at two lines with an ellipsis, so however long an address
            // is, this text adds at most two lines to the row.
            Text(
                text = pickupAddressText(address),
                color = wTextGray,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTypography.hint
            )
        }
        Spacer(Modifier.width(AppSpacing.small))
        // A null selectedAddressId matches no address id, so no row is marked as selected.
        SelectionIcon(selected = selectedAddressId == address.id)
    }
    // The divider sits outside the Row, so every item, the last one included, ends with a divider.
    HorizontalDivider(color = PickupDivider)
}
