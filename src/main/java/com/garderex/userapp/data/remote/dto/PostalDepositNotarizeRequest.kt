/*
 * Serializable payload with a required postal id and an optional pay type.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostalDepositNotarizeRequest(
    val postalId: Long,
    val payType: Int? = null,
)
