/*
 * Describes one user's bank account as a kotlinx.serialization model; every property has a
 * default, so keys missing from the payload decode to zero, empty text or null.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Since every parameter has a default, the class can also be built with no arguments.
 */
@Serializable
data class UserAccountDto(
    val id: Long = 0L,
    val accountType: Int = 0,
    val accountName: String = "",
    val accountNumber: String = "",
    val bankName: String? = null,
    val bankProvince: String? = null,
    val bankCity: String? = null,
    val bankBranch: String? = null,
    /** 兼容布尔值或整数表示 */
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val isDefault: Int? = null,
)
