/*
 * Wraps the view model's post-ack commerce sync invalidation as a no-argument callback.
 */
package com.garderex.userapp.feature.live

private class InvalidatePostAckCommerceSyncAction(
    private val viewModel: LiveRoomViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.invalidatePostAckCommerceSync()
    }
}
