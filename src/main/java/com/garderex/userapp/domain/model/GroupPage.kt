/*
 * One page of items of any type, plus a hasMore flag for further pages.
 */
package com.garderex.userapp.domain.model

data class GroupPage<T>(
    val items: List<T>,
    val hasMore: Boolean
)
