/*
 * Lists customer service teams and loads one team's chat history. timestamp and id both default to
 * null, so a history call can pass just the team.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.CustomerServiceTeam

interface LegacyCustomerRepository {
    suspend fun teams(): ApiResult<List<CustomerServiceTeam>>

    suspend fun history(
        team: String,
        timestamp: Long? = null,
        id: Int? = null,
    ): ApiResult<CustomerServiceHistory>
}
