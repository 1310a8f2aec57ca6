/*
 * Submits an anchor application: on invoke it copies the domain model's fields into the request
 * DTO and posts it with the app token.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.LiveAnchorApplicationRequestDto
import com.garderex.userapp.domain.model.LiveAnchorApplication

internal class AnchorApplicationSubmitter(
    private val repo: LiveRoomRepositoryImpl,
    private val application: LiveAnchorApplication,
    private val appToken: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.api.submitAnchorApplication(
            request = LiveAnchorApplicationRequestDto(
                realName = application.realName,
                phone = application.phone,
                idCard = application.idCard,
                idCardFront = application.idCardFront,
                idCardBack = application.idCardBack,
                applyReason = application.applyReason,
                bankCardNumber = application.bankCardNumber,
                bankCardHolder = application.bankCardHolder,
                bankName = application.bankName,
            ),
            appToken = appToken,
        )
    }
}
