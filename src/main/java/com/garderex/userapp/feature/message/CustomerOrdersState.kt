/*
 * State of a paged customer order list for one order type; it starts on the mall type, empty, with
 * more pages assumed.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.repository.CustomerOrder
import com.garderex.userapp.domain.repository.CustomerOrderType

data class CustomerOrdersState(
    val type: CustomerOrderType = CustomerOrderType.MALL,
    val items: List<CustomerOrder> = emptyList(),
    val page: Int = 0,
    val more: Boolean = true,
    val loading: Boolean = false,
    val error: String? = null,
)
