/*
 * Sends an event to the detail view model only when ensureAuthenticated returns true; it is given
 * the session flow, null when there is no repository, and onRequireLogin.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.auth.ensureAuthenticated
import com.garderex.userapp.domain.repository.AuthRepository

internal suspend fun sendDetailEvent(
    authRepository: AuthRepository?,
    onRequireLogin: () -> Unit,
    viewModel: CustomFactoryDetailViewModel,
    event: CustomFactoryDetailEvent,
) {
    if (ensureAuthenticated(authRepository?.observeSession(), onRequireLogin)) {
        viewModel.sendEvent(event)
    }
}
