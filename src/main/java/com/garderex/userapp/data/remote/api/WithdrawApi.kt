/*
 * Declares the remote operations for metal pickup. These cover inventory and quota lookup,
 * material reservations with detail and cancel, pickup orders, and withdraw orders. Reservations
 * are keyed by a Long id, while withdraw orders are keyed by an orderNo string. The two paged
 * listings use different default sizes.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CreateReservationRequest
import com.garderex.userapp.data.remote.dto.CreateWithdrawRequest
import com.garderex.userapp.data.remote.dto.MaterialInventoryDto
import com.garderex.userapp.data.remote.dto.MaterialReservationRequest
import com.garderex.userapp.data.remote.dto.PickupOrderRequestDto
import com.garderex.userapp.data.remote.dto.PickupOrderResponseDto
import com.garderex.userapp.data.remote.dto.ReservationDto
import com.garderex.userapp.data.remote.dto.ReservationPageDto
import com.garderex.userapp.data.remote.dto.ReservationQuotaDto
import com.garderex.userapp.data.remote.dto.WithdrawOrderDto
import com.garderex.userapp.data.remote.dto.WithdrawOrderPageDto

interface WithdrawApi {
    suspend fun getMaterialInventory(metalType: Int): List<MaterialInventoryDto>
    suspend fun getReservationQuota(metalType: Int, weight: Double): List<ReservationQuotaDto>
    suspend fun createMaterialReservation(request: MaterialReservationRequest)
    /**
     * Reservation pages default to 30 items, not the 20 used by getWithdrawOrders.
     */
    suspend fun getMyReservations(page: Int = 1, limit: Int = 30): ReservationPageDto
    suspend fun getReservationDetail(reservationId: Long): ReservationDto
    suspend fun cancelReservation(reservationId: Long)
    suspend fun createPickupOrder(request: PickupOrderRequestDto): PickupOrderResponseDto

    /**
     * These calls take CreateReservationRequest and CreateWithdrawRequest, distinct from
     * MaterialReservationRequest above. Only createWithdrawOrder returns a DTO.
     */
    suspend fun createReservation(request: CreateReservationRequest)
    suspend fun createWithdrawOrder(request: CreateWithdrawRequest): WithdrawOrderDto
    suspend fun getWithdrawOrders(page: Int = 1, limit: Int = 20): WithdrawOrderPageDto
    suspend fun cancelWithdrawOrder(orderNo: String)
}
