/*
 * Serializable pay request wrapping string key-value parameters, empty by default.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarInstantPayRequestDto(
    val params: Map<String, String> = emptyMap(),
)
