/*
 * Serializable group-buy list response; both lists default to empty when missing.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyListDto(
    val groupList: List<GroupBuyGroupDto> = emptyList(),
    val groupData: List<GroupBuyActivityDto> = emptyList(),
)
