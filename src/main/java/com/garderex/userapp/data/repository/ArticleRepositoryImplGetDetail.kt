/*
 * Loads one article's detail by id from the API and converts it to the domain model.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.ArticleDetail

internal suspend fun ArticleRepositoryImpl.getDetail(id: Long): ArticleDetail =
    api.getDetail(id)!!.toDomain()
