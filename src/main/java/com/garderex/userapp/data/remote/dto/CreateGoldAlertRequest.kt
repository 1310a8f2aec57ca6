/*
 * Serializable request body for creating an alert; the price travels as a string rather than a
 * number.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateGoldAlertRequest(
    val userId: Long,
    val type: Int,
    val metalType: Int,
    val price: String
)
