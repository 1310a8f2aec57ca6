/*
 * Animates the lazy list until its second item, at index one, leads the viewport.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.foundation.lazy.LazyListState

private suspend fun LazyListState.scrollToSecondItem() {
    animateScrollToItem(1)
}
