/*
 * Holds one address as decoded from a remote payload; every property has a default, so keys absent
 * from the payload decode as zero, null or false.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddressDto(
    val id: Long = 0,
    val realName: String? = null,
    val phone: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val cityId: Long? = null,
    val detail: String? = null,
    val isDefault: Boolean = false,
)
