package com.garderex.userapp.feature.home

import androidx.compose.runtime.State

/**
 * Sends one LoadMore event only when shouldLoadMore reads true at call time.
 */
internal suspend fun loadMoreIfNeeded(
    viewModel: MerchantStoreViewModel,
    shouldLoadMore: State<Boolean>,
) {
    if (shouldLoadMore.value) {
        viewModel.sendEvent(MerchantStoreEvent.LoadMore)
    }
}
