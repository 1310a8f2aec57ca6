package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// -----------------------------------------------------------------------------
// Response models
// (everything is optional below)
// -----------------------------------------------------------------------------

@Serializable
data class GroupBuyGroupDto(
    val groupTitle: String? = null,
    val groupPeople: Int? = null,
)
