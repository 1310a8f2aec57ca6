package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

// ── Articles ─────────────────────────────────────────────────────────────────

@Serializable
data class ArticleToggleRequest(
    val type: Int,
    val bookId: Long? = null,
    val followedId: Long? = null,
    val commentId: Long? = null,
)
