/*
 * Defines the events the abacus screen sends: load, refresh, load more, filter change, and adding,
 * selling or deleting a record by id.
 */
package com.garderex.userapp.feature.abacus

import com.garderex.userapp.core.mvi.UiEvent

sealed interface AbacusEvent : UiEvent {
    data object Load : AbacusEvent
    data object Refresh : AbacusEvent
    data object LoadMore : AbacusEvent
    data class ChangeFilter(val filter: AbacusFilter) : AbacusEvent
    data class Add(val purchasePrice: String, val weight: String) : AbacusEvent
    data class Sell(val id: Long, val sellPrice: String) : AbacusEvent
    data class Delete(val id: Long) : AbacusEvent
}
