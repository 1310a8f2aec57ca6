/*
 * Wraps an item after-sale record as a no-argument click action that hands the record's id to the
 * callback.
 */
package com.garderex.userapp.feature.aftersale

import com.garderex.userapp.domain.model.ItemAfterSaleRecord

internal class OpenItemAfterSaleAction(
    private val onOpenItemAfterSale: (Long) -> Unit,
    private val record: ItemAfterSaleRecord,
) : () -> Unit {
    override fun invoke() = onOpenItemAfterSale(record.id)
}
