package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 复用首页商品列表 DTO */
@Serializable
data class MerchantProductListDataDto(
    val productList: HomeProductListDataDto = HomeProductListDataDto(),
)
