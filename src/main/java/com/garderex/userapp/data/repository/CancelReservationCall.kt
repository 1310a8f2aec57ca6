/*
 * Asks the API to cancel a reservation by its numeric identifier.
 */
package com.garderex.userapp.data.repository

internal suspend fun WithdrawRepositoryImpl.cancelReservationCall(reservationId: Long) {
        api.cancelReservation(reservationId)
    }
