/*
 * Data for one user search result; avatar, live and follow fields take defaults when omitted.
 */
package com.garderex.userapp.feature.article

data class ArticleSearchUser(
    val id: Long,
    val name: String,
    val badge: String?,
    val stats: String,
    val bio: String,
    val avatarIndex: Int = 0,
    val avatarUrl: String = "",
    val isLive: Boolean = false,
    val followed: Boolean = false,
)
