/*
 * Returns the api's merchant-me DTO for the given live token, with no mapping.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.MerchantMeDto

internal suspend fun LiveRoomRepositoryImpl.fetchBusinessIdentity(
    liveToken: String,
): MerchantMeDto = api.getMerchantMe(liveToken)
