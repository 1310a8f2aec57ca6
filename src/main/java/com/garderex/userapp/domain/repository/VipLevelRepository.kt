/*
 * Fetches the benefit table for every VIP level, and the current level benefit for a given user
 * id.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.CurrentVipLevelBenefit
import com.garderex.userapp.domain.model.VipLevelBenefit

interface VipLevelRepository {
    suspend fun getAllBenefits(): ApiResult<List<VipLevelBenefit>>
    suspend fun getCurrentBenefit(userId: Long): ApiResult<CurrentVipLevelBenefit>
}
