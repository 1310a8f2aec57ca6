/*
 * Serializable request carrying infoImg and emblemImg strings; neither has a default, so both are
 * required.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class IdentityOcrRequestDto(
    val infoImg: String,
    val emblemImg: String
)
