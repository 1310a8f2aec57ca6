/*
 * Holds a user's application with reason, applied-at string and integer status.
 */
package com.garderex.userapp.domain.model

data class GroupApplication(
    val id: Long,
    val userId: Long,
    val name: String,
    val avatarUrl: String?,
    val reason: String,
    val appliedAt: String,
    val status: Int,
)
