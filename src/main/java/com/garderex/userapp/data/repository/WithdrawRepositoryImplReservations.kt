/*
 * Loads one page of the user's reservations, using records when list is empty, and drops entries
 * the mapper rejects.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.MaterialReservation

internal suspend fun WithdrawRepositoryImpl.fetchReservations(page: Int): List<MaterialReservation> {
    val dto = api.getMyReservations(page)
    val source = dto.list.ifEmpty { dto.records }
    return source.mapNotNull(::mapReservation)
}
