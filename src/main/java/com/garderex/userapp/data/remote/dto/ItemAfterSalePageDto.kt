/*
 * A serializable page of after-sale records with the overall total; absent fields decode as an
 * empty list and zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ItemAfterSalePageDto(
    val list: List<ItemAfterSaleRecordDto> = emptyList(),
    val total: Int = 0,
)
