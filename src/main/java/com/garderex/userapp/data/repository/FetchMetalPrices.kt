/*
 * Forwards the live token to the metal price call; any exception from the api reaches the caller.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.MetalPriceSnapshotDto

internal suspend fun LiveRoomRepositoryImpl.fetchMetalPrices(
    liveToken: String,
): MetalPriceSnapshotDto = api.getMetalPrices(liveToken)
