/*
 * Fetches one page of video articles for an id and video type and maps each entry to a domain
 * object.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.VideoArticle

internal suspend fun ArticleRepositoryImpl.getVideos(
    page: Int, limit: Int, id: Long, videoType: String
): List<VideoArticle> = api.getVideos(page, limit, id, videoType).list.map { it.toDomain() }
