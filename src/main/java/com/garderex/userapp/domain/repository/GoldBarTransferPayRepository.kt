/*
 * Declares the gold bar transfer-payment steps. They load transfer info for a mall type, upload a
 * voucher's raw bytes with a name and MIME type for a String result, submit the order, and then
 * confirm payment by order number and pay type.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoldBarTransferInfo

interface GoldBarTransferPayRepository {
    suspend fun loadTransferInfo(goldBarMallType: Int): ApiResult<GoldBarTransferInfo>
    suspend fun uploadVoucher(
        bytes: ByteArray,
        fileName: String,
        mimeType: String
    ): ApiResult<String>
    /**
     * The returned GoldBarOrderSubmitResult carries the orderNo that confirmPay takes.
     */
    suspend fun submitOrder(params: GoldBarOrderSubmitParams): ApiResult<GoldBarOrderSubmitResult>
    suspend fun confirmPay(orderNo: String, payType: String): ApiResult<Unit>
}
