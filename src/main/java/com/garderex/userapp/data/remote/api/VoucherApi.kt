/*
 * Declares the voucher submission call, which carries the order numbers, metal type, price in
 * yuan, image strings, payer name and account details, payment method and policy scene.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneKey

interface VoucherApi {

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
    )
}
