/*
 * Customer-service chat calls scoped by team code: paged message history, registering a message by
 * its id, and reading consultation hours.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult

interface CustomerServiceRepository {
    /**
     * beforeTimestamp and beforeId match CustomerServiceHistory.nextTimestamp and nextId for
     * paging.
     */
    suspend fun history(
        teamCode: String,
        beforeTimestamp: Long? = null,
        beforeId: Int? = null,
    ): ApiResult<CustomerServiceHistory>

    suspend fun registerMessage(teamCode: String, messageId: String): ApiResult<Unit>

    suspend fun hours(): ApiResult<ConsultationHours>
}
