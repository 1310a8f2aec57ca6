/*
 * Decodes a notarize response; missing preOrderNo or payResult fields become null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostalDepositNotarizeResultDto(
    val preOrderNo: String? = null,
    val payResult: PostalDepositPayResultDto? = null,
)
