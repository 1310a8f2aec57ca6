/*
 * Gates a single detail-screen event behind a login check: send asks ensureAuthenticated about the
 * current session, then passes the event to the view model.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.auth.ensureAuthenticated
import com.garderex.userapp.domain.repository.AuthRepository

/**
 * The event is fixed when the sender is built, so every call to send forwards that same event.
 */
internal class GroupBuyDetailEventSender(
    private val authRepository: AuthRepository?,
    private val onRequireLogin: () -> Unit,
    private val viewModel: GroupBuyDetailViewModel,
    private val event: GroupBuyDetailEvent,
) {
    suspend fun send() {
        // Only forward the event once the user has a session; otherwise the login flow is requested.
        if (ensureAuthenticated(authRepository?.observeSession(), onRequireLogin)) {
            viewModel.sendEvent(event)
        }
    }
}
