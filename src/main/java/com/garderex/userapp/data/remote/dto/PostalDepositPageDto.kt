/*
 * Holds one page of orders; a missing list decodes empty, a missing total null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostalDepositPageDto(
    val list: List<PostalDepositOrderDto> = emptyList(),
    val total: Long? = null,
)
