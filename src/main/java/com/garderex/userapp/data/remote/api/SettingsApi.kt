/*
 * Suspending calls for account settings: fetch an agreement by name, reset the login password with
 * a captcha, change the pay password, cancel the account, and list customer service teams by page,
 * twenty per page by default.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.AgreementDto
import com.garderex.userapp.data.remote.dto.CancelAccountRequest
import com.garderex.userapp.data.remote.dto.CustomerServiceTeamPageDto

interface SettingsApi {
    suspend fun getAgreement(name: String): AgreementDto

    suspend fun resetLoginPassword(account: String, password: String, captcha: String)

    suspend fun updatePayPassword(account: String, payPassword: String)

    suspend fun cancelAccount(request: CancelAccountRequest)

    suspend fun getCustomerServiceTeams(page: Int = 1, limit: Int = 20): CustomerServiceTeamPageDto
}
