/*
 * Fetches a user's current VIP benefit and the list of all level benefits from VipLevelApi, runs
 * each request on the IO dispatcher, and passes it through safeApiCall so callers receive an
 * ApiResult; nullable response fields get defaults while being mapped into domain models.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.VipLevelApi
import com.garderex.userapp.domain.model.CurrentVipLevelBenefit
import com.garderex.userapp.domain.model.VipLevelBenefit
import com.garderex.userapp.domain.repository.VipLevelRepository
import kotlinx.coroutines.withContext

/**
 * VIP 等级仓库实现。
 */
class VipLevelRepositoryImpl(
    private val api: VipLevelApi,
    private val dispatchers: DispatcherProvider,
) : VipLevelRepository {

    override suspend fun getCurrentBenefit(userId: Long): ApiResult<CurrentVipLevelBenefit> =
        withContext(dispatchers.io) {
            safeApiCall {
                val data = api.getCurrentBenefit(userId)
                // A null or blank sold value becomes "0" and a null or blank discount becomes
                // "10", so a discount of "" yields "10".
                CurrentVipLevelBenefit(
                    data.sold?.takeIf { it.isNotBlank() } ?: "0",
                    data.discount?.takeIf { it.isNotBlank() } ?: "10",
                )
            }
        }

    override suspend fun getAllBenefits(): ApiResult<List<VipLevelBenefit>> =
        withContext(dispatchers.io) {
            safeApiCall {
                // The level comes from level, then grade, then the 1-based list position, so the
                // third entry with neither field set gets level 3; missing text fields become
                // empty strings.
                api.getAllBenefits().mapIndexed { index, dto ->
                    VipLevelBenefit(
                        dto.level ?: dto.grade ?: index + 1,
                        dto.icon,
                        dto.experience.orEmpty(),
                        dto.buy.orEmpty(),
                        dto.sold.orEmpty(),
                        dto.discount.orEmpty(),
                    )
                }
            }
        }
}
