/*
 * Payment details held entirely as non-null strings, with no defaults.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1Payment(
    val no: String,
    val status: String,
    val method: String,
    val orderString: String,
    val yikeNo: String,
    val checkoutToken: String,
)
