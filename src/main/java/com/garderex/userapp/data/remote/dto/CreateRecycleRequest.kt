/*
 * Serializable recycle request body; when a caller omits them, deposit defaults to "0" and
 * depositPayType to null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateRecycleRequest(
    val estimatedWeight: String,
    val metalType: Int,
    val deposit: String = "0",
    val images: List<String>,
    val depositPayType: Int? = null,
)
