/*
 * Adapts a per-reservation content-type function to the index-based form that lazy lists use.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.MaterialReservation

internal class ReservationListContentTypeWrapper(
    private val contentType: (MaterialReservation) -> Any?,
    private val items: List<MaterialReservation>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
