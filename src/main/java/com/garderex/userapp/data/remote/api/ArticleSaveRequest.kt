/*
 * Serializable request body for saving an article; only title and content are required, and a null
 * id is allowed.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class ArticleSaveRequest(
    val title: String,
    val content: String,
    val imageUrlList: List<String> = emptyList(),
    val status: Int = 1,
    val type: Int = 1,
    val videoUrl: String? = null,
    val id: Long? = null,
)
