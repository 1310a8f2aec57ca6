/*
 * Draws one live room card in the grid by index; a card click becomes an OpenRoom event for the
 * view model, while an anchor click goes straight to the host callback.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.LiveRoom

internal class LiveRoomGridItemContent(
    private val items: List<LiveRoom>,
    private val viewModel: LiveListViewModel,
    private val onAnchorClick: (Long) -> Unit
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyGridItemScope, p2: Int) {
        val room = items[p2]
        LiveRoomCard(
            room = room,
            onClick = { viewModel.sendEvent(LiveListEvent.OpenRoom(room.id)) },
            onAnchorClick = {
                if (room.anchorMemberId > 0) {
                    // Only positive anchor ids are forwarded; a zero or negative id is dropped
                    // silently.
                    onAnchorClick(room.anchorMemberId)
                }
            }
        )
    }
}
