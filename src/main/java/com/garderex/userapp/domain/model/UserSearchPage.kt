/*
 * A serializable page of search results; absent fields decode to an empty list and zero.
 */
package com.garderex.userapp.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UserSearchPage(
    val list: List<UserSearchResult> = emptyList(),
    val total: Int = 0,
)
