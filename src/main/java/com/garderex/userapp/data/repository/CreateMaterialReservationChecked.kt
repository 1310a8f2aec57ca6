/*
 * Checks reservation inputs locally and, only when every check passes, submits them through
 * createMaterialReservationCall wrapped in safeApiCall. Each failed check returns an
 * ApiResult.Error with code 400 without reaching the network.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.MaterialFeeDetails

internal suspend fun WithdrawRepositoryImpl.createMaterialReservationChecked(
        metalType: Int,
        reservedWeight: String,
        reservationDate: String,
        bars: Map<Long, Int>,
        remark: String,
        expectedFeeDetails: MaterialFeeDetails?
    ): ApiResult<Unit> {
        if (metalType !in 1..3) return ApiResult.Error(400, "金属类型无效")
        val weight = reservedWeight.toDoubleOrNull()
        // "0" or "abc" fail here, while "2.5" passes. The original string, not the parsed double,
        // is what gets sent.
        if (weight == null || weight <= 0.0) return ApiResult.Error(400, "请输入有效克重")
        if (reservationDate.isBlank()) return ApiResult.Error(400, "请选择预约日期")
        return safeApiCall { createMaterialReservationCall(bars, metalType, reservationDate, reservedWeight, remark, expectedFeeDetails) }
    }
