/*
 * Suspends while collecting the coordinator's session state into a GlobalMessagesCollector bound
 * to this view model.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImSessionCoordinator

internal suspend fun ChatViewModel.collectGlobalMessages(
    coordinator: ImSessionCoordinator
) {
    coordinator.state.collect(GlobalMessagesCollector(this))
}
