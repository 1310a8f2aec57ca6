/*
 * Renders the order card at one index of a lazy list, binding each order callback to that order as
 * a no-argument lambda.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garderex.userapp.domain.model.Order

/** 单个商城订单项 */
internal class MallOrderPanelItemContent(
    private val items: List<Order>,
    private val onOrderClick: (Order) -> Unit,
    private val onPay: (Order) -> Unit,
    private val onCancel: (Order, Boolean) -> Unit,
    private val onReview: (Order) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val order = items[i]
        // Each lambda is remembered against its callback and order, so it is rebuilt only when
        // either changes; cancel always passes false as its second argument.
        OrderCard(
            order = order,
            onClick = remember(onOrderClick, order) { { onOrderClick(order) } },
            onPay = remember(onPay, order) { { onPay(order) } },
            onCancel = remember(onCancel, order) { { onCancel(order, false) } },
            onReview = remember(onReview, order) { { onReview(order) } }
        )
    }
}
