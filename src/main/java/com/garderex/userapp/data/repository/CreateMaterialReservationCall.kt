/*
 * Builds a material reservation request from selected bars and form values and submits it through
 * the API, returning nothing on success. The remark is trimmed before sending, and expected fee
 * details are converted to their transfer form only when present.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.MaterialReservationBarRequest
import com.garderex.userapp.data.remote.dto.MaterialReservationRequest
import com.garderex.userapp.domain.model.MaterialFeeDetails

internal suspend fun WithdrawRepositoryImpl.createMaterialReservationCall(
        bars: Map<Long, Int>,
        metalType: Int,
        reservationDate: String,
        reservedWeight: String,
        remark: String,
        expectedFeeDetails: MaterialFeeDetails?
    ) {
        // Only bars with a positive quantity are sent
        val barRequests = bars
            .filterValues { it > 0 }
            .map { (barId, quantity) -> MaterialReservationBarRequest(barCount = quantity, goldBarInventoryId = barId) }
        // type is 1 when no bar survives the filter and 2 otherwise. For example, {5L to
        // 0} leaves an empty list and gives type 1, while {5L to 2} gives type 2.
        api.createMaterialReservation(
            MaterialReservationRequest(
                metalType = metalType,
                reservationDate = reservationDate,
                reservedWeight = reservedWeight,
                remark = remark.trim(),
                type = if (barRequests.isEmpty()) 1 else 2,
                barItems = barRequests,
                expectedFeeDetails = expectedFeeDetails?.toDto()
            )
        )
    }
