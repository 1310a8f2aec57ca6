/*
 * Fetches the user's current VIP benefit into the view-model state; any non-success result is
 * ignored, so the previous value stays in place.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.VipLevelRepository

internal suspend fun fetchCurrentVipBenefit(
    repository: VipLevelRepository,
    userId: Long,
    model: MembershipViewModel,
) {
    when (val result = repository.getCurrentBenefit(userId)) {
        is ApiResult.Success -> {
            model.updateState { it.copy(currentVipBenefit = result.data) }
        }

        else -> Unit
    }
}
