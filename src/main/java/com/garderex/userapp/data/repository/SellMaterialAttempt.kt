/*
 * Checks a metal sale's weight, expected amount and pay password locally and, only when all of
 * them pass, sends the sale through MetalSaleRequest inside safeApiCall. Each failed check returns
 * an ApiResult.Error with code 400 and a user-facing message, so no request is made.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.MetalType

/** Validates the sale input locally before sending the metal exchange request. */
internal class SellMaterialAttempt(
    private val weightGrams: String,
    private val expectedAmount: Money,
    private val payPassword: String,
    private val repo: WalletRepositoryImpl,
    private val metalType: MetalType,
) {
    suspend operator fun invoke(): ApiResult<Unit> {
        val normalized = weightGrams.trim()
        val weight = normalized.toDoubleOrNull()
        // Rejects text that is not a number, as well as zero and negatives; the trimmed text, not
        // the parsed Double, is what gets sent.
        if (weight == null || weight <= 0.0) {
            return ApiResult.Error(code = 400, message = "出售克重必须大于0")
        }
        // Counts the characters after the first dot: "1.2345" gives 4 and is rejected, while "12"
        // has no dot and gives 0.
        val decimalPlaces = normalized.substringAfter('.', "").length
        if (decimalPlaces > 3) {
            return ApiResult.Error(code = 400, message = "出售克重最多三位小数")
        }
        // The amount must be positive.
        if (expectedAmount.fen <= 0L) {
            return ApiResult.Error(code = 400, message = "预计出售金额无效")
        }
        // The password must be exactly six digits, so "12345a" fails.
        if (payPassword.length != 6 || !payPassword.all(Char::isDigit)) {
            return ApiResult.Error(code = 400, message = "请输入6位支付密码")
        }
        // safeApiCall produces the ApiResult for the network call.
        return safeApiCall {
            MetalSaleRequest(
                repo = repo,
                normalized = normalized,
                metalType = metalType,
                expectedAmount = expectedAmount,
                payPassword = payPassword,
            ).invoke()
        }
    }
}
