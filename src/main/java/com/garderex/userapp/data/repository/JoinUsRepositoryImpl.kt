package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.DaigouApplicationRequest
import com.garderex.userapp.data.remote.api.JoinUsApi
import com.garderex.userapp.data.remote.api.MerchantApplyRequest
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.DaigouApplication
import com.garderex.userapp.domain.model.DaigouDetail
import com.garderex.userapp.domain.model.DaigouIncome
import com.garderex.userapp.domain.model.MerchantCategory
import com.garderex.userapp.domain.model.MerchantRecord
import com.garderex.userapp.domain.model.PromoterDashboard
import com.garderex.userapp.domain.model.PromoterIncome
import com.garderex.userapp.domain.model.PromoterInvite
import com.garderex.userapp.domain.model.PromoterWithdrawRecord
import com.garderex.userapp.domain.repository.JoinUsRepository
import com.garderex.userapp.domain.repository.PagedResult
import kotlinx.coroutines.withContext

/**
 * Holds only injected collaborators. The io dispatcher comes from DispatcherProvider rather than
 * being hard-coded, so the dispatcher can be replaced where the provider is built.
 */
class JoinUsRepositoryImpl(
    private val api: JoinUsApi,
    private val dispatchers: DispatcherProvider,
    private val uploadApi: UploadApi,
) : JoinUsRepository {

    /* ============ 推广员 ============ */

    override suspend fun getPromoterDashboard(): ApiResult<PromoterDashboard> =
        withContext(dispatchers.io) { safeApiCall { api.getPromoterDashboard().toDomain() } }

    /**
     * Callers pass the page number and page size straight to the API. The page read back from the
     * response, not the requested one, decides whether more pages exist.
     */
    override suspend fun getPromoterInvites(page: Int, limit: Int): ApiResult<PagedResult<PromoterInvite>> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.getPromoterInvites(page, limit).let {
                    // The second PagedResult argument is true while the response page is below
                    // totalPage. For example, page 2 of 3 gives true and page 3 of 3 gives false.
                    // A response with totalPage 0 gives false for any page of 1 or more.
                    PagedResult(it.list.map { dto -> dto.toDomain() }, it.page < it.totalPage)
                }
            }
        }

    override suspend fun getPromoterIncomeDetails(page: Int, limit: Int): ApiResult<PagedResult<PromoterIncome>> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.getPromoterIncomeDetails(page, limit).let {
                    PagedResult(it.list.map { dto -> dto.toDomain() }, it.page < it.totalPage)
                }
            }
        }

    override suspend fun getPromoterWithdrawRecords(
        page: Int,
        limit: Int,
    ): ApiResult<PagedResult<PromoterWithdrawRecord>> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.getPromoterWithdrawRecords(page, limit).let {
                    PagedResult(it.list.map { dto -> dto.toDomain() }, it.page < it.totalPage)
                }
            }
        }

    /**
     * The amount is forwarded unchanged with no range check here, so any limit or validation must
     * happen before this call or on the server.
     */
    override suspend fun promoterWithdraw(amount: Double): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { api.promoterWithdraw(amount) } }

    /* ============ 代购 ============ */

    override suspend fun getDaigouDetail(uid: Long): ApiResult<DaigouDetail> =
        withContext(dispatchers.io) { safeApiCall { api.getDaigouDetail(uid).toDomain() } }

    override suspend fun getDaigouApplication(): ApiResult<DaigouApplication> =
        withContext(dispatchers.io) { safeApiCall { api.getDaigouApplication().toDomain() } }

    /**
     * A null applyReason is placed in the request as null rather than being replaced by a default.
     */
    override suspend fun submitDaigouApplication(applyReason: String): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.submitDaigouApplication(
                    DaigouApplicationRequest(
                        applyReason = applyReason,
                    ),
                )
            }
        }

    override suspend fun getDaigouIncomeDetails(page: Int, limit: Int): ApiResult<PagedResult<DaigouIncome>> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.getDaigouIncomeDetails(page, limit).let {
                    PagedResult(it.list.map { dto -> dto.toDomain() }, it.page < it.totalPage)
                }
            }
        }

    /* ============ 商家 ============ */

    override suspend fun uploadMerchantImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): ApiResult<String> = withContext(dispatchers.io) {
        // Only the url field of the upload response reaches the caller. The fixed arguments 12 and
        // "merchant" are passed with every merchant image, so uploads from here cannot choose
        // other values.
        safeApiCall { uploadApi.uploadImage(bytes, fileName, mimeType, 12, "merchant").url }
    }

    override suspend fun getMerchantCategory(): ApiResult<List<MerchantCategory>> =
        withContext(dispatchers.io) {
            // An empty category list from the API gives an empty domain list, not an error.
            safeApiCall { api.getMerchantCategory().map { it.toDomain() } }
        }

    override suspend fun getMerchantRecord(): ApiResult<MerchantRecord> =
        withContext(dispatchers.io) { safeApiCall { api.getMerchantRecord().toDomain() } }

    @Suppress("LongParameterList")
    override suspend fun merchantApply(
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
        id: Long?,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        // MerchantApplyRequest is built with positional arguments, starting with id, so the order
        // here must match its constructor exactly. Reordering either side would put values into
        // the wrong fields without a compile error whenever the types match. With merchantType 2,
        // both license fields are sent as null even if the caller supplied them.
        safeApiCall {
            // License data is only sent for merchant type 1.
            api.merchantApply(
                MerchantApplyRequest(
                    id,
                    merchantName,
                    merchantPhone,
                    merchantType,
                    captcha,
                    cardId,
                    idCardFront,
                    idCardBack,
                    bankCardNumber,
                    bankCardBank,
                    bankCode,
                    merchantRemark,
                    categoryIds,
                    if (merchantType == 1) merchantLicenseCode else null,
                    if (merchantType == 1) merchantLicenseImg else null,
                ),
            )
        }
    }
}
