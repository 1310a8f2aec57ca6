/*
 * Fetches the metal price list with no parameters and returns the repository's ApiResult
 * unchanged, so callers handle success and error themselves.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.MetalPriceSnapshot
import com.garderex.userapp.domain.repository.LiveRoomRepository

class GetMetalPricesUseCase(
    private val repo: LiveRoomRepository,
) : UseCase<ApiResult<MetalPriceSnapshot>> {
    override suspend operator fun invoke(): ApiResult<MetalPriceSnapshot> = repo.getMetalPrices()
}
