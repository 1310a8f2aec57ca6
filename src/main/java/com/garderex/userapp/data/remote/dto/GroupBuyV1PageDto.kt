/*
 * Generic paged list payload whose absent fields decode as an empty list and a zero total.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyV1PageDto<T>(
    val list: List<T> = emptyList(),
    val total: Long = 0,
)
