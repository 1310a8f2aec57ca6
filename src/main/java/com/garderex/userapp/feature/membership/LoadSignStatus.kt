/*
 * Refreshes whether the user signed in today; any non-success result sets signedToday to null, so
 * no stale value survives a failed fetch.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.BeiMallRepository

internal suspend fun MembershipViewModel.loadSignStatus(repository: BeiMallRepository) {
    when (val result = repository.getSignInfo()) {
        is ApiResult.Success -> updateState { copy(signedToday = result.data.signedToday) }
        else -> updateState { copy(signedToday = null) }
    }
}
