/*
 * E-signing calls keyed by one paramId: starting a signing, checking whether it completed, and
 * reading purchase signing status.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult

interface ESignRepository {
    suspend fun start(paramId: Long): ApiResult<Unit>
    suspend fun hasCompleted(paramId: Long): ApiResult<Boolean>
    suspend fun purchaseStatus(paramId: Long): ApiResult<PurchaseSigningStatus>
}
