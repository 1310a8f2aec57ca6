/*
 * Supports payment vouchers. It uploads voucher file bytes with a name and MIME type, loads
 * material transfer info for a metal type, and submits a voucher that ties together a lock order,
 * price, recharge images, payer account, payment method and payment scene.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoldBarTransferInfo
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneKey

interface VoucherRepository {
    suspend fun uploadVoucher(bytes: ByteArray, fileName: String, mimeType: String): ApiResult<String>
    suspend fun loadMaterialTransferInfo(metalType: Int): ApiResult<GoldBarTransferInfo>
    /**
     * priceYuan is passed as a Double rather than a string, so the amount travels as a
     * floating-point value.
     */
    suspend fun submitVoucher(
        code: String,
        lockOrderNo: String,
        metalType: Int,
        transferOrderNo: String,
        priceYuan: Double,
        rechargeImages: List<String>,
        userName: String,
        account: String,
        accountRef: String,
        paymentMethod: PaymentMethodCode,
        policySceneKey: PaymentSceneKey,
    ): ApiResult<Unit>
}
