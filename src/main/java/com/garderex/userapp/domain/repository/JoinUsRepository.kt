/*
 * Collects the join-us flows: a daigou application with its detail and income, a merchant
 * application with its category list and image upload, and a promoter dashboard with invites,
 * income, withdrawal records and withdrawals. Listings that take page and limit return
 * PagedResult, and the calls that submit or withdraw return ApiResult<Unit?>, where only success
 * or failure counts.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.DaigouApplication
import com.garderex.userapp.domain.model.DaigouDetail
import com.garderex.userapp.domain.model.DaigouIncome
import com.garderex.userapp.domain.model.MerchantCategory
import com.garderex.userapp.domain.model.MerchantRecord
import com.garderex.userapp.domain.model.PromoterDashboard
import com.garderex.userapp.domain.model.PromoterIncome
import com.garderex.userapp.domain.model.PromoterInvite
import com.garderex.userapp.domain.model.PromoterWithdrawRecord

interface JoinUsRepository {
    suspend fun getDaigouApplication(): ApiResult<DaigouApplication>

    /**
     * Takes an explicit uid, unlike getDaigouApplication, and may succeed with null when there is
     * no detail.
     */
    suspend fun getDaigouDetail(uid: Long): ApiResult<DaigouDetail>

    suspend fun getDaigouIncomeDetails(
        page: Int,
        limit: Int,
    ): ApiResult<PagedResult<DaigouIncome>>

    suspend fun submitDaigouApplication(applyReason: String): ApiResult<Unit?>

    suspend fun getMerchantRecord(): ApiResult<MerchantRecord>

    suspend fun getMerchantCategory(): ApiResult<List<MerchantCategory>>

    /**
     * Returns the uploaded image as a String, the same type merchantApply takes for its card and
     * licence image fields.
     */
    suspend fun uploadMerchantImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): ApiResult<String>

    /**
     * merchantName is the only nullable form field. Bank details, a captcha, categoryIds and the
     * licence code travel together, and id defaults to null so a call can omit it.
     */
    suspend fun merchantApply(
        merchantName: String?,
        merchantPhone: String,
        merchantType: Int,
        captcha: String,
        cardId: String,
        idCardFront: String,
        idCardBack: String,
        bankCardNumber: String,
        bankCardBank: String,
        bankCode: String,
        merchantRemark: String?,
        categoryIds: List<Long>,
        merchantLicenseCode: String,
        merchantLicenseImg: String,
        id: Long? = null,
    ): ApiResult<Unit?>

    suspend fun getPromoterDashboard(): ApiResult<PromoterDashboard>

    suspend fun getPromoterInvites(
        page: Int,
        limit: Int,
    ): ApiResult<PagedResult<PromoterInvite>>

    suspend fun getPromoterIncomeDetails(
        page: Int,
        limit: Int,
    ): ApiResult<PagedResult<PromoterIncome>>

    suspend fun getPromoterWithdrawRecords(
        page: Int,
        limit: Int,
    ): ApiResult<PagedResult<PromoterWithdrawRecord>>

    /**
     * Sends a Double amount and returns no data beyond success or failure.
     */
    suspend fun promoterWithdraw(amount: Double): ApiResult<Unit?>
}
