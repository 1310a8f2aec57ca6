/*
 * Holds merchant display data; only merchantName must be supplied, the rest have defaults.
 */
package com.garderex.userapp.domain.model

data class ProductMerchant(
    val id: Long = 0,
    val merchantName: String,
    val merchantLogo: String = "",
    val merchantDescribe: String = ""
)
