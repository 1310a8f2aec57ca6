/*
 * Deserializable refund-reason record whose fields may all be absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefundReasonDto(
    val reason: String? = null,
    val title: String? = null,
    val id: Long? = null
) {
    /**
     * Prefers reason over title, and returns an empty string when both are null.
     */
    fun resolveText(): String = reason ?: title ?: ""
}
