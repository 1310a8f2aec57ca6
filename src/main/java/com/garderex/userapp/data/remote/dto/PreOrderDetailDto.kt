/*
 * Serializable order-line payload whose product, attribute, quantity and cart ids all default to
 * null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PreOrderDetailDto(
    val attrValueId: Long? = null,
    val productId: Long? = null,
    val productNum: Int? = null,
    val shoppingCartId: Long? = null,
)
