/*
 * Pairs one page of instant gold orders with whether another exists.
 */
package com.garderex.userapp.domain.repository

data class InstantGoldOrdersPage(
    val items: List<InstantGoldOrder>,
    val hasMore: Boolean,
)
