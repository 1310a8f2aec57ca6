/*
 * User actions the gold bar cart handles: loading, refreshing, changing or deleting items by id,
 * and locking the price of a chosen set.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GoldBarCartEvent : UiEvent {
    data object Load : GoldBarCartEvent
    data object Refresh : GoldBarCartEvent
    data class ChangeQty(val id: Long, val delta: Int) : GoldBarCartEvent
    data class Delete(val id: Long) : GoldBarCartEvent
    /**
     * Because the ids are a Set, a batch can name each item at most once.
     */
    data class DeleteBatch(val ids: Set<Long>) : GoldBarCartEvent
    data class LockPrice(val ids: Set<Long>) : GoldBarCartEvent
}
