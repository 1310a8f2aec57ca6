/*
 * Renders one picker order as a card whose tap hands the order to sendOrder; it shows as selected
 * while sendingOrder holds an equal order.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garderex.userapp.domain.repository.CustomerOrder

@Composable
private fun LazyItemScope.CustomerOrderPickerItem(
    index: Int,
    items: List<CustomerOrder>,
    sending: Boolean,
    pending: CustomerOrder?,
    sendOrder: (CustomerOrder) -> Unit,
    sendingOrder: MutableState<CustomerOrder?>
) {
    val order = items[index]
    CustomerOrderCard(
        order = order,
        selected = sendingOrder.value == order,
        enabled = !sending && pending == null,
        onClick = { sendOrder(order) }
    )
}
