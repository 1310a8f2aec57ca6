package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ---------- 客服团队分页 ----------

@Serializable
data class CustomerServiceTeamPageDto(
    val list: List<CustomerServiceTeamDto> = emptyList(),
    val total: Long? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val totalPage: Int? = null,
)
