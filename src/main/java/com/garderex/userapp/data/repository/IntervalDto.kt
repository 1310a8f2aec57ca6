/*
 * Serializable pair of start and end strings, private to this file.
 */
package com.garderex.userapp.data.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class IntervalDto(
    val start: String,
    val end: String
)
