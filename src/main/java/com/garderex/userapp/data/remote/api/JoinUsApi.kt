/*
 * Declares the suspend calls for merchant categories, applications and records, for daigou
 * applications, details and income, and for the promoter dashboard, invites, income, withdrawal
 * records and withdrawals. Every method suspends, so callers need a coroutine. Lookups return
 * DTOs, while the apply, submit and withdraw calls return Unit, so their success is simply the
 * call returning normally.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.DaigouApplicationDto
import com.garderex.userapp.data.remote.dto.DaigouDetailDto
import com.garderex.userapp.data.remote.dto.DaigouIncomeDto
import com.garderex.userapp.data.remote.dto.MerchantCategoryDto
import com.garderex.userapp.data.remote.dto.MerchantRecordDto
import com.garderex.userapp.data.remote.dto.PagedListDto
import com.garderex.userapp.data.remote.dto.PromoterDashboardDto
import com.garderex.userapp.data.remote.dto.PromoterIncomeDto
import com.garderex.userapp.data.remote.dto.PromoterInviteDto
import com.garderex.userapp.data.remote.dto.PromoterWithdrawRecordDto

interface JoinUsApi {
    suspend fun getMerchantCategory(): List<MerchantCategoryDto>
    suspend fun merchantApply(request: MerchantApplyRequest)
    suspend fun getMerchantRecord(): MerchantRecordDto?
    suspend fun getDaigouApplication(): DaigouApplicationDto?
    suspend fun getDaigouDetail(uid: Long): DaigouDetailDto
    suspend fun submitDaigouApplication(request: DaigouApplicationRequest)
    suspend fun getPromoterDashboard(): PromoterDashboardDto
    /**
     * The paged list calls all take page and limit and wrap results in PagedListDto. No defaults
     * are declared here, so callers must pass both values.
     */
    suspend fun getPromoterInvites(page: Int, limit: Int): PagedListDto<PromoterInviteDto>
    suspend fun getPromoterIncomeDetails(page: Int, limit: Int): PagedListDto<PromoterIncomeDto>
    suspend fun getPromoterWithdrawRecords(page: Int, limit: Int): PagedListDto<PromoterWithdrawRecordDto>
    suspend fun promoterWithdraw(amount: Double)
    suspend fun getDaigouIncomeDetails(page: Int, limit: Int): PagedListDto<DaigouIncomeDto>
}
