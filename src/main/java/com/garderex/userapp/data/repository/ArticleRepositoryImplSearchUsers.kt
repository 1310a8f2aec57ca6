/*
 * Searches users by keyword and returns the API's UserSearchPage as is, without mapping.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.UserSearchPage

internal suspend fun ArticleRepositoryImpl.searchUsers(keyword: String, page: Int, limit: Int): UserSearchPage =
    api.searchUsers(keyword, page, limit)
