/*
 * Groups account settings calls: customer service teams, agreements fetched by name, pay password
 * and login password changes, and account cancellation. Each call reports success or failure
 * through ApiResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.model.CustomerServiceTeam

interface SettingsRepository {
    suspend fun getCustomerServiceTeams(): ApiResult<List<CustomerServiceTeam>>
    suspend fun getAgreement(name: String): ApiResult<Agreement>
    suspend fun updatePayPassword(account: String, payPassword: String): ApiResult<Unit>
    suspend fun resetLoginPassword(account: String, password: String, captcha: String): ApiResult<Unit>
    suspend fun cancelAccount(): ApiResult<Unit>
}
