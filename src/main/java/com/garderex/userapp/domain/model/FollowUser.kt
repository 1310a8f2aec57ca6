/*
 * Immutable value describing a user and whether they are followed; signature defaults to empty.
 */
package com.garderex.userapp.domain.model

data class FollowUser(
    val userId: Long,
    val userName: String,
    val avatarUrl: String,
    val followed: Boolean,
    val signature: String = "",
)
