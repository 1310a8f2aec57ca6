/*
 * Serializable request body pairing metal details with an express tracking number and images.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreatePostalDepositRequest(
    val metalInfos: List<MetalInfoDto>,
    val expressNo: String,
    val expressImages: List<String>,
)
