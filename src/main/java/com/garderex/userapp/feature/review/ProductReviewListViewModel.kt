/*
 * Loads a product's reviews page by page for one selected filter and exposes them as MVI state,
 * with toasts sent as one-off effects. Events start an initial load, a pull-to-refresh or an
 * append. Each load runs one coroutine that asks the repository for pages, filters them locally
 * and merges the result into state. A revision counter, together with the filter captured when the
 * load began, lets late responses from cancelled or superseded loads be ignored.
 */
package com.garderex.userapp.feature.review

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.ProductReview
import com.garderex.userapp.domain.repository.ProductRepository
import kotlinx.coroutines.Job

class ProductReviewListViewModel(
    productId: Long,
    private val repository: ProductRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<ProductReviewListState, ProductReviewListEvent, ProductReviewListEffect>(
    ProductReviewListState(productId = productId),
    dispatchers,
) {
    /**
     * Holds the most recent load coroutine, so that a new initial load or refresh can cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Every non-append load increments this, while an append reuses the current value, so a
     * refresh or filter change also invalidates an append that is still in flight.
     */
    private var loadRevision = 0L

    init {
        load(LoadMode.INITIAL)
    }

    override fun handleEvent(event: ProductReviewListEvent) {
        when (event) {
            ProductReviewListEvent.Refresh -> load(LoadMode.REFRESH)
            ProductReviewListEvent.Retry -> load(LoadMode.INITIAL)
            ProductReviewListEvent.LoadMore -> load(LoadMode.APPEND)
            is ProductReviewListEvent.SelectFilter -> {
                // Picking the filter that is already active does nothing; a new filter clears the
                // list and counts before it reloads.
                if (event.filter != currentState.filter) {
                    updateState {
                        it.copy(
                            filter = event.filter,
                            reviews = emptyList(),
                            page = 0,
                            total = 0,
                        )
                    }
                    load(LoadMode.INITIAL)
                }
            }
        }
    }

    private fun load(mode: LoadMode) {
        val state = currentState
        // An append runs only when no load is active and the last page reported that more exist.
        if (mode == LoadMode.APPEND && (state.loading || state.refreshing || state.loadingMore || !state.hasMore)) {
            return
        }
        // A refresh is allowed while an append is running; the cancel below then stops that
        // append.
        if (mode == LoadMode.REFRESH && (state.loading || state.refreshing)) return

        val filter = state.filter
        val productId = state.productId
        // For example, with page 3 already loaded, an append asks for page 4, while any other mode
        // starts again from page 1.
        val startPage = if (mode == LoadMode.APPEND) state.page + 1 else 1
        val revision = if (mode == LoadMode.APPEND) loadRevision else ++loadRevision
        // An initial load can only reach this point after an append finished, so only initial
        // loads and refreshes ever need to cancel.
        if (mode != LoadMode.APPEND) loadJob?.cancel()
        updateState {
            it.copy(
                loading = mode == LoadMode.INITIAL,
                refreshing = mode == LoadMode.REFRESH,
                loadingMore = mode == LoadMode.APPEND,
                error = if (mode == LoadMode.APPEND) it.error else null,
                appendError = null,
                hasMore = if (mode == LoadMode.INITIAL) false else it.hasMore,
            )
        }

        loadJob = launch(dispatchers.io) {
            var page = startPage
            while (true) {
                when (val result = repository.getProductReviews(productId, filter.apiType, page, PAGE_SIZE)) {
                    is ApiResult.Success -> {
                        // A result from a superseded revision or a different filter is dropped
                        // without touching state.
                        if (revision != loadRevision || filter != currentState.filter) return@launch
                        val accepted = result.data.items.filter { filter.accepts(it) }
                        // The image filter is applied locally, so pages without matching reviews are skipped.
                        if (accepted.isEmpty() && result.data.hasMore && filter == ReviewFilter.WITH_IMAGES) {
                            // The stored page is the last one fetched, so skipped pages are not
                            // requested again by a later append.
                            page += 1
                            continue
                        }
                        val merged = if (mode == LoadMode.APPEND) {
                            currentState.reviews + accepted
                        } else {
                            // Deduplicating by id removes reviews that shifted across page
                            // boundaries between requests.
                            accepted
                        }.distinctBy { it.id }
                        val total = result.data.total
                            ?: if (!result.data.hasMore) (page - 1) * PAGE_SIZE + result.data.items.size else currentState.total
                        updateState {
                            it.copy(
                                reviews = merged,
                                page = page,
                                total = total,
                                allTotal = if (filter == ReviewFilter.ALL) total else it.allTotal,
                                hasMore = result.data.hasMore,
                                loading = false,
                                refreshing = false,
                                loadingMore = false,
                                error = null,
                                appendError = null,
                            )
                        }
                        return@launch
                    }
                    is ApiResult.Error -> fail(mode, revision, filter, result.message)
                    is ApiResult.NetworkError -> fail(mode, revision, filter, "网络异常，请稍后重试")
                    else -> fail(mode, revision, filter, "评价加载失败，请稍后重试")
                }
                // Every error branch ends the coroutine; only the image-skip continue repeats the
                // loop.
                return@launch
            }
        }
    }

    private fun fail(mode: LoadMode, revision: Long, filter: ReviewFilter, message: String) {
        // Failures from stale loads are ignored in the same way as stale successes.
        if (revision != loadRevision || filter != currentState.filter) return
        updateState {
            it.copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = if (mode == LoadMode.INITIAL && it.reviews.isEmpty()) message else null,
                appendError = if (mode == LoadMode.APPEND) message else null,
            )
        }
        if (mode != LoadMode.APPEND) sendEffect(ProductReviewListEffect.ShowToast(message))
    }

    /**
     * Only WITH_IMAGES rejects anything; every other filter accepts all reviews.
     */
    private fun ReviewFilter.accepts(review: ProductReview): Boolean = this != ReviewFilter.WITH_IMAGES || review.images.isNotEmpty()

    private enum class LoadMode {
        INITIAL,
        REFRESH,
        APPEND,
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
