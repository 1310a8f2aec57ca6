/*
 * A no-argument callback that replaces invoiceUrls with the URLs parsed from the order's invoice
 * field. Any list loaded for an earlier order is discarded, not appended to.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.MutableState
import com.garderex.userapp.domain.model.GoldBarOrder

private class LoadInvoiceUrlsAction(
    private val order: GoldBarOrder,
    private val invoiceUrls: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        invoiceUrls.value = parseGoldInvoiceUrls(order.invoice)
    }
}
