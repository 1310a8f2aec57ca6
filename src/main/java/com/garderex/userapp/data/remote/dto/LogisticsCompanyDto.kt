/*
 * Logistics company entry decoded with kotlinx.serialization; an absent name or code becomes null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogisticsCompanyDto(
    val name: String? = null,
    val code: String? = null
)
