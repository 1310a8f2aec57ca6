/*
 * Sends a withdraw order creation request with the metal code, formatted gram weight and
 * fulfillment type name, and returns an order identifier taken from the response.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.data.remote.dto.CreateWithdrawRequest
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MetalType

internal suspend fun WithdrawRepositoryImpl.createOrderCall(metal: MetalType, weight: Weight, fulfillmentType: FulfillmentType): String {
        val response = api.createWithdrawOrder(
            CreateWithdrawRequest(
                metalType = metal.code,
                weight = weight.formatGrams(),
                fulfillmentType = fulfillmentType.name
            )
        )
        // Prefers orderNo and otherwise falls back to id as text. If both are null, the result is
        // an empty string.
        return response.orderNo ?: response.id?.toString().orEmpty()
    }
