/*
 * Carries a decoded product detail response, grouping product info, attributes, SKU map and
 * merchant into one object.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input that leaves out any of these keys still decodes.
 */
@Serializable
data class ProductDetailDataDto(
    val productInfo: ProductDto? = null,
    val productAttr: List<ProductAttrDto>? = null,
    val productValue: Map<String, ProductSkuDto>? = null,
    val sbMerchant: ProductMerchantDto? = null
)
