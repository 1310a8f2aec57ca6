/*
 * Adapts a per-reservation key function to the index-based key lookup that lazy lists use.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.MaterialReservation

internal class ReservationListKeyWrapper(
    private val key: (MaterialReservation) -> Any,
    private val items: List<MaterialReservation>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
