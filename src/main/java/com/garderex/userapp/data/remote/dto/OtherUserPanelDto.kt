package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 用户信息浮窗数据。
 */
@Serializable
data class OtherUserPanelDto(
    val userId: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val mark: String? = null,
    val svip: Boolean? = null,
    val realNameVerified: Boolean? = null,
    val addres: String? = null,
    val vipIcon: String? = null,
    val level: Int? = null,
    val medalList: List<MedalDto> = emptyList(),
    val merchant: MerchantStoreInfoDto? = null,
)
