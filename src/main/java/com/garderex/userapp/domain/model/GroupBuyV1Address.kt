/*
 * One address entry; only id and label are required, and the rest default to empty or false.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1Address(
    val id: Long,
    val label: String,
    val isDefault: Boolean = false,
    val recipient: String = "",
    val phone: String = "",
    val address: String = ""
)
