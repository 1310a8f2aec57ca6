/*
 * One page of message audit records with a total count, decoded by kotlinx.serialization; missing
 * fields fall back to an empty list and zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageAuditPageDto(
    val list: List<MessageAuditDto> = emptyList(),
    val total: Int = 0,
)
