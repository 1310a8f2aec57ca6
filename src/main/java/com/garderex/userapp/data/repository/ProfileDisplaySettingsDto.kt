/*
 * Serializable profile display flags; level and medals are shown by default.
 */
package com.garderex.userapp.data.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileDisplaySettingsDto(
    val showLevel: Boolean = true,
    val showMedals: Boolean = true,
)
