/*
 * Keeps a paged product catalogue in ShoppingState and reacts to ShoppingEvent. Refresh first
 * fetches the catalogue config and fits the current query to it, then loads page 1. Select swaps
 * in a new query and reloads from page 1, while NextPage appends the following page. Refresh and
 * select cancel the shared request Job before launching, so an older load cannot overwrite newer
 * state.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.ShopFilters
import com.garderex.userapp.domain.model.ShoppingQuery
import com.garderex.userapp.domain.repository.ShoppingCatalogRepository

import kotlinx.coroutines.Job

class ShoppingCatalogViewModel(
  private val repository: ShoppingCatalogRepository
) : MviViewModel<ShoppingState, ShoppingEvent, UiEffect>(ShoppingState()) {
  private var request: Job? = null

  override fun handleEvent(event: ShoppingEvent) {
    when (event) {
      ShoppingEvent.Refresh -> refresh()
      ShoppingEvent.NextPage -> nextPage()
      is ShoppingEvent.Select -> select(event.query)
    }
  }

  private fun refresh() {
    request?.cancel()
    updateState { copy(loading = true, failed = false) }
    request = launch {
      when (val config = repository.config()) {
        is ApiResult.Success -> {
          val old = currentState.query
          // Keep the previous department if its code still exists, else fall back to the first
          // one; this is null when the list is empty.
          val department = config.data.departments.firstOrNull {
            it.code == old.department
          } ?: config.data.departments.firstOrNull()
          // Keep the selected category only if the chosen department still offers it.
          val category = old.categoryId?.takeIf { id ->
            department?.categories?.any { it.id == id } == true
          }
          val query = old.copy(
            department = department?.code,
            categoryId = category,
            filters = old.filters.withAvailableGroups(config.data.groups)
          )
          updateState {
            copy(
              config = config.data,
              query = query,
              products = if (query == old) products else emptyList(),
              total = if (query == old) total else 0L,
              page = 0,
              totalPages = 0
            )
          }
          load(query, 1)
        }
        else -> updateState {
          // On failure, failed is set so the user can retry.
          copy(loading = false, failed = true)
        }
      }
    }
  }

  private fun select(query: ShoppingQuery) {
    // An identical query is ignored, so no reload or reset happens.
    if (query == currentState.query) return
    request?.cancel()
    updateState {
      copy(
        query = query,
        products = emptyList(),
        total = 0L,
        page = 0,
        totalPages = 0,
        loading = true,
        failed = false
      )
    }
    request = launch { load(query, 1) }
  }

  private fun nextPage() {
    val state = currentState
    // Skipping while a load runs prevents overlapping requests that would append the same page
    // twice.
    if (state.loading || !state.canLoadMore) return
    updateState { copy(loading = true, failed = false) }
    // Uses the snapshot's query and page, so after page 2 this requests page 3.
    request = launch { load(state.query, state.page + 1) }
  }

  /**
   * Previews the total for draft filters without touching state; any non-success result gives
   * null.
   */
  suspend fun count(query: ShoppingQuery, draft: ShopFilters): Long? {
    val next = query.copy(filters = draft)
    return (repository.products(next, 1, true) as? ApiResult.Success)?.data?.total
  }

  private suspend fun load(query: ShoppingQuery, page: Int) {
    when (val products = repository.products(query, page)) {
      is ApiResult.Success -> updateState {
        // Page 1 replaces the rows and later pages append; distinctBy keeps the first row for each
        // id.
        val rows = if (page == 1) products.data.products
        else this.products + products.data.products
        copy(
          products = rows.distinctBy(HomeProduct::id),
          total = products.data.total,
          page = page,
          totalPages = products.data.totalPage,
          loading = false
        )
      }
      else -> updateState { copy(loading = false, failed = true) }
    }
  }
}
