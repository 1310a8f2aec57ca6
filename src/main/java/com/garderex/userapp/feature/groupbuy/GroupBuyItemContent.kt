/*
 * Draws the card for the item at a lazy-list index and turns its detail and share taps into events
 * sent to the view model.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.GroupBuyActivity

class GroupBuyItemContent(
    private val items: List<GroupBuyActivity>,
    private val viewModel: GroupBuyViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val activity = items[index]
        GroupBuyActivityCard(
            activity = activity,
            onOpenDetail = {
                viewModel.sendEvent(GroupBuyEvent.OpenDetail(activity.id))
            },
            onShare = { viewModel.sendEvent(GroupBuyEvent.Share(activity)) },
        )
    }
}
