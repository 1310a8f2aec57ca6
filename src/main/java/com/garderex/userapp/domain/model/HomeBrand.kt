/*
 * A home brand entry tied to a merchant, with rating kept as text and an integer sort field.
 */
package com.garderex.userapp.domain.model

data class HomeBrand(
    val id: Long,
    val merchantId: Long,
    val name: String,
    val logoUrl: String,
    val tagline: String,
    val rating: String,
    val followerCount: Long,
    val sort: Int,
)
