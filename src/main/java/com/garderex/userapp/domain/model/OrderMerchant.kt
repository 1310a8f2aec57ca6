/*
 * Merchant shown on an order; every field defaults to zero or empty.
 */
package com.garderex.userapp.domain.model

data class OrderMerchant(
    val id: Long = 0L,
    val name: String = "",
    val logo: String = "",
)
