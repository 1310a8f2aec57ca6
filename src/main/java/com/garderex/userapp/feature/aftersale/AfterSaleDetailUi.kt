/*
 * Holds the display-ready fields of one after-sale detail screen, including its product rows; the
 * nullable fields may be absent for a record.
 */
package com.garderex.userapp.feature.aftersale

data class AfterSaleDetailUi(
    val status: String,
    val completed: Boolean,
    val badge: String,
    val description: String,
    val products: List<AfterSaleProductUi>,
    val quantity: Int,
    val refund: String?,
    val integral: String?,
    val weight: String?,
    val afterSaleNo: String?,
    val orderNo: String,
    val appliedAt: String?,
    val reason: String?,
    val amountNote: String,
)
