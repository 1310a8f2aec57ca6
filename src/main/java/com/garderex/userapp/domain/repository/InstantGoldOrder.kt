/*
 * Holds one instant gold order in display-ready form: weight, price, amount and time are strings,
 * and only status may be null.
 */
package com.garderex.userapp.domain.repository

data class InstantGoldOrder(
    val id: Long,
    val orderNo: String,
    val status: Int?,
    val statusName: String,
    val metalName: String,
    val weight: String,
    val realTimePrice: String,
    val payAmount: String,
    val payType: String,
    val payTypeName: String,
    val createTime: String,
)
