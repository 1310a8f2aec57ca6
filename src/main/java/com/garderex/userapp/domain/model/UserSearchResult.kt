/*
 * Serializable search hit; only id is required, others default when absent.
 */
package com.garderex.userapp.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UserSearchResult(
    val id: Long,
    val nickname: String = "",
    val avatar: String = "",
    val followed: Boolean = false,
)
