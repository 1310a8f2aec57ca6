/*
 * Serializable gold type, weight, phone and name body, private to this file.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
internal data class TransferMaterialRequest(
    val goldType: Int,
    val weight: String,
    val phone: String,
    val realName: String
)
