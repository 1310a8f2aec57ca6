/*
 * Decoded result holding an optional pre-order number, which defaults to null when the field is
 * absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PreOrderResultDto(
    val preOrderNo: String? = null
)
