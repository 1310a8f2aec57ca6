/*
 * Animates the list to the service item, whose index is chosen from whether banners and gold-bar
 * categories are currently non-empty.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

suspend fun scrollServiceCardToTop(listState: LazyListState, homeState: State<HomeState>) {
    // Waits for the next frame before scrolling.
    withFrameNanos {}
    listState.animateScrollToItem(
        homeServiceItemIndex(
            homeState.value.banners.isNotEmpty(),
            homeState.value.goldBarCategories.isNotEmpty(),
        ),
    )
}
