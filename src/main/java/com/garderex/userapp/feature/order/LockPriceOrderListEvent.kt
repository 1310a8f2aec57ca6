/*
 * Events for the lock-price order list: first load, refresh, loading the next page, and filtering
 * by status.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEvent

sealed interface LockPriceOrderListEvent : UiEvent {
  data object Load : LockPriceOrderListEvent
  data object Refresh : LockPriceOrderListEvent
  data object LoadMore : LockPriceOrderListEvent
  data class Filter(val status: Int?) : LockPriceOrderListEvent
}
