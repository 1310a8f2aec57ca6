/*
 * Passes the order number, date and phone straight to the API without validation and returns
 * nothing to the caller.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.CreateReservationRequest

internal suspend fun WithdrawRepositoryImpl.createReservationCall(orderNo: String, reservationDate: String, contactPhone: String?) {
    api.createReservation(CreateReservationRequest(orderNo, reservationDate, contactPhone))
}
