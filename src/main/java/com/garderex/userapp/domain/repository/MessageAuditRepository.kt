/*
 * Provides paged access to audit messages, with the caller choosing page and limit.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.MessageAuditPage

interface MessageAuditRepository {
    suspend fun getAuditMessages(page: Int, limit: Int): ApiResult<MessageAuditPage>
}
