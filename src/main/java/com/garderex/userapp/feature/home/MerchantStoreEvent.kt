/*
 * Closed set of UiEvent inputs for a merchant store screen: loading, refreshing, paging and
 * choosing a sort.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.UiEvent

sealed interface MerchantStoreEvent : UiEvent {
    data object Load : MerchantStoreEvent
    data object Refresh : MerchantStoreEvent
    data object LoadMore : MerchantStoreEvent
    /**
     * The only event that carries data: the chosen MerchantProductSort.
     */
    data class SelectSort(val sort: MerchantProductSort) : MerchantStoreEvent
}
