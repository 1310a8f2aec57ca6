/*
 * One order: metalType and status are Int codes, while price, weight and createTime are strings.
 */
package com.garderex.userapp.domain.model

data class AutomatedOrder(
    val id: Long,
    val metalType: Int,
    val price: String,
    val weight: String,
    val status: Int,
    val createTime: String
)
