/*
 * Renders the gold bar order at a given index. It builds the order's open, confirm-receive and
 * invoice-loading actions, then passes them with the order to GoldBarOrderCard. The two state
 * objects are shared by every row, so the last row to act sets their values.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.GoldBarOrder

private class GoldBarOrderItem(
    private val items: List<GoldBarOrder>,
    private val onOpenGoldOrder: (String, Int) -> Unit,
    private val pendingConfirmReceiveId: MutableState<Long?>,
    private val invoiceUrls: MutableState<List<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        // A new action is built only when the callback or the order changes (compared by equals),
        // so recomposition reuses the same instance.
        val onOpen = remember(onOpenGoldOrder, order) {
            OpenGoldOrderAction(onOpenGoldOrder, order)
        }
        // This action and the invoice action are keyed on order alone, so each keeps the state
        // object it captured when first built for that order.
        val onConfirmReceive = remember(order) {
            ConfirmReceiveAction(order, pendingConfirmReceiveId)
        }
        val onLoadInvoiceUrls = remember(order) {
            LoadInvoiceUrlsAction(order, invoiceUrls)
        }
        GoldBarOrderCard(
            order,
            onOpen,
            onConfirmReceive,
            onLoadInvoiceUrls,
        )
    }
}
