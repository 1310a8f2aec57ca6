/*
 * Serializable record holding a name, an ID number and a photo URL.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * All three fields lack defaults, so each is required when decoding.
 */
@Serializable
data class RealNameRequest(
    val name: String,
    val idNumber: String,
    val photoUrl: String,
)
