/*
 * Immutable value pairing a merchant category's numeric id with its name.
 */
package com.garderex.userapp.domain.model

data class MerchantCategory(
    val id: Long,
    val categoryName: String,
)
