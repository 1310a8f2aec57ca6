/*
 * Backs the customer-service repository with an IM client for history and an injected suspend
 * function for hours. Registering a message succeeds without any work. History reads one page from
 * the team's customer-service conversation, before an optional timestamp.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.repository.ConsultationHours
import com.garderex.userapp.domain.repository.CustomerServiceHistory
import com.garderex.userapp.domain.repository.CustomerServiceRepository

class ImsCustomerServiceRepository(
    private val ims: ImClient,
    private val hours: suspend () -> ApiResult<ConsultationHours>
) : CustomerServiceRepository {
    /**
     * Calls the injected function on every request, so nothing is cached here.
     */
    override suspend fun hours(): ApiResult<ConsultationHours> = hours.invoke()

    /**
     * Always returns success and never touches the IM client.
     */
    override suspend fun registerMessage(teamCode: String, messageId: String): ApiResult<Unit> = ApiResult.Success(Unit)

    override suspend fun history(
        teamCode: String,
        beforeTimestamp: Long?,
        beforeId: Int?
    ): ApiResult<CustomerServiceHistory> = safeApiCall {
        // Asks for at most 20 messages older than beforeTimestamp, or the newest ones when it is
        // null.
        val messages = ims.history(ImTarget(teamCode, ImScene.CUSTOMER_SERVICE, "客服"), beforeTimestamp, 20)
        // System messages are left out of the page count and the paging cursor.
        val items = messages.filterNot { it.type == ImMessageType.SYSTEM }
        // All fetched messages are returned, system ones included. More pages are reported only
        // when at least 20 non-system messages came back, so 20 fetched with 2 system gives 18 and
        // no more. The cursor is the earliest non-system timestamp, or null if there are none.
        CustomerServiceHistory(messages, items.size >= 20, items.minOfOrNull { it.timestamp }, 0)
    }
}
