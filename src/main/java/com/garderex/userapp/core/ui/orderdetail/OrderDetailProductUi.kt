/*
 * Holds one ordered product. The price is preformatted text, and the specification and service tag
 * are optional.
 */
package com.garderex.userapp.core.ui.orderdetail

internal data class OrderDetailProductUi(
    val productId: Long,
    val name: String,
    val image: String,
    val price: String,
    val quantity: Int,
    val specification: String = "",
    val serviceTag: String = "",
)
