/*
 * Declares suspending calls to list a user's gold alerts by user id, create one, and delete one by
 * id.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CreateGoldAlertRequest
import com.garderex.userapp.data.remote.dto.GoldAlertDto

interface AutoTradeApi {
    suspend fun getAlerts(userId: Long): List<GoldAlertDto>
    suspend fun createAlert(request: CreateGoldAlertRequest)
    suspend fun deleteAlert(id: Long)
}
