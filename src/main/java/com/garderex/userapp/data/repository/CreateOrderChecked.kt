/*
 * Rejects weights that fail isWeightValid with a 400 error before any request. Otherwise it wraps
 * createOrderCall in safeApiCall and returns that ApiResult carrying the order identifier.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MetalType

internal suspend fun WithdrawRepositoryImpl.createOrderChecked(weight: Weight, metal: MetalType, fulfillmentType: FulfillmentType): ApiResult<String> {
        if (!isWeightValid(weight.centigram)) {
            return ApiResult.Error(400, "提货重量须在 1g~10000g 之间")
        }
        // The wrapped string can be empty when the response held neither orderNo nor id.
        return safeApiCall { createOrderCall(metal, weight, fulfillmentType) }
    }
