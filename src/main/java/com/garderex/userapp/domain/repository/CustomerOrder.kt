/*
 * One customer order row; only type, id, number and subtitle are required, and the rest default to
 * empty text.
 */
package com.garderex.userapp.domain.repository

data class CustomerOrder(
    val type: CustomerOrderType,
    val id: String,
    val number: String,
    val subtitle: String,
    val title: String = "",
    val detail: String = "",
    val amountText: String = "",
    val imageUrl: String = "",
)
