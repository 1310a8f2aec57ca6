/*
 * Customer service team identified by numeric id, with display name and code.
 */
package com.garderex.userapp.domain.model

data class CustomerServiceTeam(
    val id: Long,
    val name: String,
    val code: String,
    val unreadCount: Int = 0,
    val lastMessage: String = "",
)
