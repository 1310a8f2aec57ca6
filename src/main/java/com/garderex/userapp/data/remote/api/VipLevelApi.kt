/*
 * Declares suspend calls returning all VIP level benefits and one user's current benefit.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CurrentVipLevelBenefitDto
import com.garderex.userapp.data.remote.dto.VipLevelBenefitDto

interface VipLevelApi {
    suspend fun getAllBenefits(): List<VipLevelBenefitDto>
    suspend fun getCurrentBenefit(userId: Long): CurrentVipLevelBenefitDto
}
