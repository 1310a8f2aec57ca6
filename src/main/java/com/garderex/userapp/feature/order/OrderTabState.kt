/*
 * Holds one order list's paged items, loading flag, page number, more-pages flag and optional
 * status filter; being a data class, changes are made with copy.
 */
package com.garderex.userapp.feature.order

data class OrderTabState<T>(
    val items: List<T> = emptyList(),
    val loading: Boolean = false,
    val page: Int = 1,
    val hasMore: Boolean = true,
    val statusFilter: Int? = null  // null = no filter
)
