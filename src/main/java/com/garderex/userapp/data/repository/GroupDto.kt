/*
 * Serializable group record with its options, read by kotlinx.serialization.
 */
package com.garderex.userapp.data.repository

import kotlinx.serialization.Serializable

/**
 * Input may omit code; its default then fills it.
 */
@Serializable
internal data class GroupDto(
    val id: Long, val name: String, val kind: String,
    val options: List<OptionDto>, val code: String = "",
)
