/*
 * Uses only the session's token for the merchant webview call and returns the DTO as the api gives
 * it.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.MerchantWebviewDto
import com.garderex.userapp.domain.model.Session

internal suspend fun LiveRoomRepositoryImpl.fetchMerchantCenterDestination(
    session: Session,
): MerchantWebviewDto = api.getMerchantWebview(session.token)
