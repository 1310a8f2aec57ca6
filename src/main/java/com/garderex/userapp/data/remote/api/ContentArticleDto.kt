/*
 * Article fields as sent by the server; each may be absent and then defaults to null.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class ContentArticleDto(
    val title: String? = null,
    val author: String? = null,
    val content: String? = null,
    val createTime: String? = null,
)
