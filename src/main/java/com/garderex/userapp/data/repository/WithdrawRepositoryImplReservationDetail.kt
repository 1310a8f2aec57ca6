/*
 * Fetches one reservation by id and maps it, throwing IllegalStateException when the mapper
 * returns null for missing fields.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.MaterialReservation

internal suspend fun WithdrawRepositoryImpl.fetchReservationDetail(
    reservationId: Long,
): MaterialReservation {
    val dto = api.getReservationDetail(reservationId)
    return mapReservation(dto)
        ?: error("预约详情字段缺失")
}
