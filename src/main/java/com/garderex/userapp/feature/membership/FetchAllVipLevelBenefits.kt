/*
 * Loads benefits for every VIP level, normalizes them and stores them only when they pass the
 * level-sequence check. Every failure path ends loading through finishVipLevelBenefitsLoad with a
 * message.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.VipLevelRepository

internal suspend fun fetchAllVipLevelBenefits(
    repository: VipLevelRepository,
    model: MembershipViewModel,
) {
    when (val result = repository.getAllBenefits()) {
        is ApiResult.Success -> {
            val benefits = normalizeVipLevelBenefits(result.data)
            // A list that fails this check is reported as incomplete data and is not stored.
            if (benefits.hasContiguousLevelsStartingAtOne()) {
                // Success clears the loading flag and any earlier error in the same update that
                // stores the list.
                model.updateState {
                    it.copy(
                        vipLevelBenefits = benefits,
                        isVipLevelBenefitsLoading = false,
                        vipLevelBenefitsError = null,
                    )
                }
            } else {
                model.finishVipLevelBenefitsLoad("等级权益数据不完整，请重试")
            }
        }

        is ApiResult.Error -> model.finishVipLevelBenefitsLoad(result.message)
        is ApiResult.NetworkError -> model.finishVipLevelBenefitsLoad(model.messageFor(result))
        else -> model.finishVipLevelBenefitsLoad("等级权益加载失败，请重试")
    }
}
