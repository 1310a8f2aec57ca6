/*
 * Builds the bottom-sheet bodies used for group-buy final payment: an address picker and an
 * express-option picker. The address content is a ColumnScope extension that stacks a title, then
 * either an empty hint or a height-capped lazy list whose rows come from groupAddressItem, then a
 * management button. No selection state is kept here. The caller passes in the selected address id
 * or express option and gets choices back through callbacks, so the caller must update those
 * values itself.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.feature.order.OrderBottomSheet

// Content of the address-picking sheet: the title, the saved address list or an
// empty hint, and the button that opens address management.
@Composable
fun ColumnScope.groupAddressSheetContent(
    addresses: List<Address>,
    onSelectAddress: (Address) -> Unit,
    selectedAddressId: Long,
    onManageAddress: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "选择收货地址",
            color = groupText,
            style = AppTypography.pageTitle,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // With no addresses, a centered hint sits in a box at least 96dp tall, so the sheet keeps
        // some height in place of the list.
        if (addresses.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("暂无收货地址", color = groupHint, style = AppTypography.hint)
            }
        } else {
            // Shows at most four rows before the list starts scrolling.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((addresses.size.coerceAtMost(4) * 76).dp),
            ) {
                // Each row is keyed by address id, so ids must be unique in the list. The height
                // above is 76dp per row: 2 addresses give 152dp, and 10 addresses are capped at 4
                // × 76 = 304dp.
                items(addresses.size, key = { addresses[it].id }) {
                    groupAddressItem(addresses, onSelectAddress, selectedAddressId, it)
                }
            }
        }
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // The button sits outside the if/else, so it shows whether or not any addresses exist.
        GroupPrimaryButton("管理收货地址", modifier = Modifier.fillMaxWidth(), onClick = onManageAddress)
    }
}

/**
 * Wraps the express content in OrderBottomSheet. onDismiss goes to both the sheet and the content,
 * so either one can close it.
 */
@Composable
private fun GroupExpressSheet(
    selected: GroupBuyExpressOption,
    onSelect: (GroupBuyExpressOption) -> Unit,
    onDismiss: () -> Unit,
) {
    OrderBottomSheet(onDismiss = onDismiss) {
        groupExpressSheetContent(onDismiss = onDismiss, onSelect = onSelect, option = selected)
    }
}
