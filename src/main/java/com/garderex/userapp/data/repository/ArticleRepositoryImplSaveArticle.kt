/*
 * Saves an article by packing its fields into an ArticleSaveRequest and returns the Long that the
 * API responds with.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.api.ArticleSaveRequest

/**
 * The fields are passed to the request by position, and title, content and videoUrl are all
 * Strings, so reordering them would still compile.
 */
internal suspend fun ArticleRepositoryImpl.saveArticle(
    title: String, content: String, imageUrlList: List<String>,
    status: Int, type: Int, videoUrl: String, id: Long?
): Long = api.saveArticle(ArticleSaveRequest(title, content, imageUrlList, status, type, videoUrl, id))
