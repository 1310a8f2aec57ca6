/*
 * Returns the non-blank dates of quota entries that can still be reserved, in API order.
 */
package com.garderex.userapp.data.repository

internal suspend fun WithdrawRepositoryImpl.fetchAvailableReservationDates(metalType: Int, weight: Double): List<String> {
    return api.getReservationQuota(metalType, weight)
        .filter { it.canReserve }
        .map { it.date }
        .filter(String::isNotBlank)
}
