/*
 * Declares suspending operations for paging deposits, creating them in no-logistics, legacy, mail
 * and postal variants, confirming reports, notarizing postal deposits and reporting postage
 * payment, so every call must run inside a coroutine.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.ConfirmReportRequest
import com.garderex.userapp.data.remote.dto.CreateMailDepositRequest
import com.garderex.userapp.data.remote.dto.CreateNoLogisticsDepositRequest
import com.garderex.userapp.data.remote.dto.CreatePostalDepositRequest
import com.garderex.userapp.data.remote.dto.DepositCreateResultDto
import com.garderex.userapp.data.remote.dto.DepositPageDto
import com.garderex.userapp.data.remote.dto.LegacyCreateNoLogisticsDepositRequest
import com.garderex.userapp.data.remote.dto.PostalDepositNotarizeRequest
import com.garderex.userapp.data.remote.dto.PostalDepositNotarizeResultDto
import com.garderex.userapp.data.remote.dto.PostalDepositPageDto

interface DepositApi {
    suspend fun getDepositPage(page: Int = 1, limit: Int = 20): DepositPageDto

    /**
     * Returns nothing, unlike the legacy variant, which yields a DepositCreateResultDto.
     */
    suspend fun createNoLogisticsDeposit(request: CreateNoLogisticsDepositRequest)

    suspend fun createLegacyNoLogisticsDeposit(request: LegacyCreateNoLogisticsDepositRequest): DepositCreateResultDto

    suspend fun createMailDeposit(request: CreateMailDepositRequest): DepositCreateResultDto

    /**
     * Returns Unit, whereas createMailDeposit returns a creation result.
     */
    suspend fun createPostalDeposit(request: CreatePostalDepositRequest)

    /**
     * Defaults to page 1, 20 items and an empty status string.
     */
    suspend fun getPostalDepositPage(page: Int = 1, limit: Int = 20, status: String = ""): PostalDepositPageDto

    suspend fun confirmReport(request: ConfirmReportRequest)
    suspend fun notarizePostalDeposit(request: PostalDepositNotarizeRequest): PostalDepositNotarizeResultDto
    /**
     * Takes an order number and a pay type that defaults to "alipay", and returns a Boolean
     * outcome.
     */
    suspend fun postalDepositPostageCallback(orderNo: String, payType: String = "alipay"): Boolean
}
