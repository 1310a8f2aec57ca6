/*
 * Wraps the e-sign API for one paramId on the IO dispatcher, with each call inside safeApiCall so
 * errors come back as an ApiResult. The two status checks fetch signing records and judge them by
 * flowStatus; start only asks the server to begin a flow.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.ESignApi
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.PurchaseSigningStatus
import kotlinx.coroutines.withContext

/** 电子签名仓库。 */
class ESignRepositoryImpl(
    private val api: ESignApi,
    private val dispatchers: DispatcherProvider,
) : ESignRepository {
    /**
     * Fetches the unscoped records list and keeps only entries for this paramId with flowStatus 2.
     */
    override suspend fun hasCompleted(paramId: Long): ApiResult<Boolean> =
        withContext(dispatchers.io) { safeApiCall { api.records().list.any { it.paramId == paramId && it.flowStatus == 2 } } }

    override suspend fun purchaseStatus(paramId: Long): ApiResult<PurchaseSigningStatus> =
        withContext(dispatchers.io) {
            safeApiCall {
                // Filters again by paramId, so any record for another param in the response is
                // ignored.
                val records = api.records(paramId).list.filter { it.paramId == paramId }
                // flowStatus：0、1 为进行中，2 为已完成；测试用的流程 ID 不算有效签署
                val completed = records.any {
                    it.flowStatus == 2 &&
                        it.signFlowId != "MANUAL_TEST_ONLY_NO_LEGAL_CONTRACT" &&
                        !it.signFlowId.isNullOrBlank()
                }
                when {
                    // Completion wins over pending: a valid status-2 record plus a status-1 record
                    // gives COMPLETED, but a status-2 record with a blank signFlowId plus a
                    // status-1 record gives PENDING.
                    completed -> PurchaseSigningStatus.COMPLETED
                    records.any { it.flowStatus == 0 || it.flowStatus == 1 } -> PurchaseSigningStatus.PENDING
                    else -> PurchaseSigningStatus.UNSIGNED
                }
            }
        }

    /**
     * Discards the start response, so the caller learns only success or failure.
     */
    override suspend fun start(paramId: Long): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { api.start(paramId); Unit } }
}
