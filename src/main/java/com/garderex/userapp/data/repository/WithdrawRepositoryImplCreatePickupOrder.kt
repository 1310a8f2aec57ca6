/*
 * Checks a pickup order request locally and, only if every check passes, sends it through
 * safeApiCall and maps the reply into a PickupOrderResult. Each failed check returns
 * ApiResult.Error with code 400 and makes no network call. The checks run in a fixed order, so the
 * first rule that fails decides the message.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.PickupOrderRequest
import com.garderex.userapp.domain.model.PickupOrderResult

internal suspend fun WithdrawRepositoryImpl.createPickupOrderChecked(request: PickupOrderRequest): ApiResult<PickupOrderResult> {
    if (request.reservationId <= 0L) {
        return ApiResult.Error(400, "预约信息无效")
    }
    if (request.metalType !in 1..3) {
        return ApiResult.Error(400, "金属类型无效")
    }
    // plateWeight stays a string in the request and is parsed only for this check: "abc", "0" and
    // "-1.5" are rejected, while "2.5" passes and is sent unchanged.
    val weight = request.plateWeight.toDoubleOrNull()
    if (weight == null || weight <= 0.0) {
        return ApiResult.Error(400, "预约克重无效")
    }
    // deliveryType 1: express delivery, 2: self pickup
    if (request.deliveryType == 1 && request.addressId == null) {
        return ApiResult.Error(400, "请选择收货地址")
    }
    if (request.deliveryType == 1 && request.expressCompany == null) {
        return ApiResult.Error(400, "请选择快递公司")
    }
    // Receiver name and phone are checked only for deliveryType 2, and any deliveryType other than
    // 1 or 2 skips all delivery checks.
    if (request.deliveryType == 2) {
        if (request.receiverName.isBlank()) {
            return ApiResult.Error(400, "请输入提货人姓名")
        }
        if (!WithdrawRepositoryImpl.PHONE_REGEX.matches(request.receiverPhone)) {
            return ApiResult.Error(400, "请输入正确的提货人手机号")
        }
    }
    return safeApiCall { createPickupOrderCall(request) }
}
