/*
 * Immutable state of the paged order list: loaded orders, last loaded page, more-pages flag, load
 * progress, error text, the order id under query and a notice.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.repository.InstantGoldOrder

data class InstantGoldOrdersState(
    val items: List<InstantGoldOrder> = emptyList(),
    val page: Int = 0,
    val more: Boolean = true,
    val loading: Boolean = false,
    val error: String? = null,
    val querying: Long? = null,
    val notice: String? = null,
    val retryRefresh: Boolean = true,
) : UiState
