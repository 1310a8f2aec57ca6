/*
 * Wraps a delete callback and one record into a no-argument function, giving each row its own
 * handler.
 */
package com.garderex.userapp.feature.abacus

import com.garderex.userapp.domain.model.AbacusRecord

// Binds a record's id to the delete callback.
internal class AbacusRecordDeleteAction(
    private val onDelete: (Long) -> Unit,
    private val record: AbacusRecord,
) : () -> Unit {
    override fun invoke() = onDelete(record.id)
}
