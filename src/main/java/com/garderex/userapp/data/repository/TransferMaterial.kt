/*
 * Checks the weight and phone of a metal transfer, then calls transferMaterialRequest inside
 * safeApiCall. Failures return ApiResult.Error with code 400.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.MetalType

internal suspend fun WalletRepositoryImpl.transferMaterialChecked(
    weightGrams: String,
    phone: String,
    realName: String,
    metalType: MetalType,
): ApiResult<Unit> {
    val weight = weightGrams.trim()
    val w = weight.toDoubleOrNull()
    if (w == null || w <= 0) return ApiResult.Error(400, "转存克重必须大于0")
    // This counts the characters after the first dot, so "1.2345" is rejected and "5" passes.
    if (weight.substringAfter('.', "").length > 3) return ApiResult.Error(400, "转存克重最多三位小数")
    // The phone is not trimmed, so surrounding spaces fail the match.
    if (!Regex("^1[3-9]\\d{9}\$").matches(phone)) return ApiResult.Error(400, "请输入正确的手机号")
    return safeApiCall {
        transferMaterialRequest(
            metalType = metalType,
            normalized = weight,
            phone = phone,
            realName = realName,
        )
    }
}
