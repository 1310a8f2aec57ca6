/*
 * Immutable value holding one group search result, including member count and avatar indices.
 */
package com.garderex.userapp.feature.article

data class ArticleSearchGroup(
    val id: String,
    val name: String,
    val memberCount: Int,
    val avatarIndices: List<Int>,
    val isInGroup: Boolean,
)
