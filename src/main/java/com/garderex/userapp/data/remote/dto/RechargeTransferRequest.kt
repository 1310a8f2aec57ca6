/*
 * Serializable request body carrying a price, image strings and an order number, plus optional
 * account and bank fields.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only price, rechargeImage and orderNo are required; other fields default to null, or to an empty
 * list for goldBarMallType.
 */
@Serializable
data class RechargeTransferRequest(
    val price: String,
    val rechargeImage: List<String>,
    val orderNo: String,
    val id: String? = null,
    val account: String? = null,
    val cardNumber: String? = null,
    val username: String? = null,
    val bankName: String? = null,
    val code: String? = null,
    val isShow: Boolean? = null,
    val sort: String? = null,
    val goldBarMallType: List<String> = emptyList()
)
