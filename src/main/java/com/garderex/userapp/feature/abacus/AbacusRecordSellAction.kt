/*
 * Wraps a sell callback and one record into a no-argument function, giving each row its own
 * handler.
 */
package com.garderex.userapp.feature.abacus

import com.garderex.userapp.domain.model.AbacusRecord

// Binds a record's id to the sell callback.
internal class AbacusRecordSellAction(
    private val onSell: (Long) -> Unit,
    private val record: AbacusRecord,
) : () -> Unit {
    override fun invoke() = onSell(record.id)
}
