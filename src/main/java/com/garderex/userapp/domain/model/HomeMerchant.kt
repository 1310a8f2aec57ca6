/*
 * Minimal merchant reference (id, name, logo) that HomeProduct may carry as a nullable field.
 */
package com.garderex.userapp.domain.model

data class HomeMerchant(
    val id: Long,
    val name: String,
    val logoUrl: String,
)
