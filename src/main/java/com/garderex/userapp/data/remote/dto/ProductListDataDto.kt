package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 商品列表数据：`list -> [ ... ]`。 */
@Serializable
data class ProductListDataDto(val list: List<ProductDto> = emptyList())
