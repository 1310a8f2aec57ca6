/*
 * Serializable parent category record; every field has a default, so missing keys still decode.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryParentDto(
    val id: Long = 0,
    val name: String = "",
    val extra: String = "",
)
