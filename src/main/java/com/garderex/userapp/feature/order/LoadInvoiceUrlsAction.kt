/*
 * A no-argument callback that replaces invoiceUrls with the URLs parsed from the order's invoice
 * field. Any list loaded for an earlier order is discarded, not appended to. parseGoldInvoiceUrls
 * reads those URLs; the gold-bar order detail uses it too.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.MutableState
import com.garderex.userapp.domain.model.GoldBarOrder

internal class LoadInvoiceUrlsAction(
    private val order: GoldBarOrder,
    private val invoiceUrls: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        invoiceUrls.value = parseGoldInvoiceUrls(order.invoice)
    }
}

/** The invoice field of a gold-bar order: image URLs separated by commas, spaces or a JSON-like list. */
fun parseGoldInvoiceUrls(invoice: String): List<String> =
    invoice.split(',', ';', ' ', '\n', '[', ']', '"').map { it.trim() }
        .filter { it.startsWith("http://") || it.startsWith("https://") }.distinct()
