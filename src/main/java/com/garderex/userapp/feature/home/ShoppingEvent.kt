package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.ShoppingQuery

/**
 * Events the catalogue view model handles: reload, fetch the next page, or switch query.
 */
sealed interface ShoppingEvent : UiEvent {
  data object Refresh : ShoppingEvent
  data object NextPage : ShoppingEvent
  data class Select(val query: ShoppingQuery) : ShoppingEvent
}
