/*
 * Turns screen events into state changes and one-shot effects: navigation events become effects
 * directly, while Load and Refresh run a two-step fetch of categories then products on the IO
 * dispatcher. A category failure does not stop the fetch and falls back to a fixed list, whereas a
 * product failure goes through onError. The loading and isRefreshing flags in state keep only one
 * fetch running at a time.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.CustomFactoryCategory
import com.garderex.userapp.domain.repository.CustomFactoryRepository

class CustomFactoryViewModel(
    private val repository: CustomFactoryRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<CustomFactoryState, CustomFactoryEvent, CustomFactoryEffect>(
    initialState = CustomFactoryState(),
    dispatchers = dispatchers,
) {
    override fun handleEvent(event: CustomFactoryEvent) {
        when (event) {
            // Load only fetches while no categories are held; a failed fetch leaves categories
            // unchanged, so a later Load retries.
            CustomFactoryEvent.Load -> if (currentState.categories.isEmpty()) load()
            CustomFactoryEvent.Refresh -> load(isRefresh = true)
            is CustomFactoryEvent.SelectCategory -> selectCategory(event.categoryId)
            is CustomFactoryEvent.OpenProduct -> sendEffect(CustomFactoryEffect.NavigateToProduct(event.productId))
            CustomFactoryEvent.OpenOrders -> sendEffect(CustomFactoryEffect.NavigateToOrders)
        }
    }

    private fun load(isRefresh: Boolean = false) {
        // Any fetch already in flight wins: a Refresh arriving during a Load is dropped, not
        // queued.
        if (currentState.loading || currentState.isRefreshing) return
        updateState {
            if (isRefresh) copy(isRefreshing = true, error = null) else copy(loading = true, error = null)
        }
        launch(dispatchers.io) {
            val categoriesResult = repository.getCategories()
            val loadedCategories = when (categoriesResult) {
                is ApiResult.Success -> categoriesResult.data
                is ApiResult.Error -> {
                    sendEffect(CustomFactoryEffect.ShowError(categoriesResult.message))
                    // A category failure sends an effect but keeps going with fixed ids 1 to 5, so
                    // products can still be grouped and the state error stays unset.
                    fallbackCategories()
                }
                is ApiResult.NetworkError -> {
                    sendEffect(CustomFactoryEffect.ShowError("定制分类加载失败，请稍后重试"))
                    fallbackCategories()
                }
                else -> fallbackCategories()
            }
            when (val result = repository.getProducts()) {
                is ApiResult.Success -> {
                    // Products without a category id are matched to a category by name
                    val grouped = loadedCategories.associate { category ->
                        category.id to result.data.filter { product ->
                            product.categoryId == category.id ||
                                (product.categoryId == 0L && product.categoryName == category.name)
                        }
                    }
                    updateState {
                        copy(
                            categories = loadedCategories,
                            productsByCategory = grouped,
                            selectedCategoryId = selectedCategoryId?.takeIf { selected -> loadedCategories.any { it.id == selected } },
                            loading = false,
                            isRefreshing = false,
                            error = null,
                        )
                    }
                }
                is ApiResult.Error -> onError(result.message, isRefresh)
                is ApiResult.NetworkError -> onError("定制商品加载失败，请检查网络", isRefresh)
                else -> onError("定制商品加载失败，请稍后重试", isRefresh)
            }
        }
    }

    private fun selectCategory(categoryId: Long?) {
        // Null clears the selection; an id not among the loaded categories is ignored and leaves
        // state untouched.
        if (categoryId != null && currentState.categories.none { it.id == categoryId }) return
        updateState { copy(selectedCategoryId = categoryId) }
    }

    private fun onError(message: String, keepCurrentProducts: Boolean) {
        updateState {
            copy(
                loading = false,
                isRefreshing = false,
                error = message.takeUnless { keepCurrentProducts && products.isNotEmpty() },
                productsByCategory = if (keepCurrentProducts) productsByCategory else emptyMap(),
            )
        }
        // The effect fires in every case, so a refresh failure is still reported even when the
        // state error is suppressed.
        sendEffect(CustomFactoryEffect.ShowError(message))
    }

    private fun fallbackCategories(): List<CustomFactoryCategory> = listOf(
        CustomFactoryCategory(id = 1, name = "黄金手镯"),
        CustomFactoryCategory(id = 2, name = "黄金项链"),
        CustomFactoryCategory(id = 3, name = "黄金戒指"),
        CustomFactoryCategory(id = 4, name = "黄金耳环"),
        CustomFactoryCategory(id = 5, name = "黄金手链"),
    )
}
