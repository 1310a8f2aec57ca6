/*
 * Adapts the coupon API to the domain repository, running each request inside safeApiCall so every
 * method returns an ApiResult. The list-returning methods call their paged counterparts and keep
 * only the items on success. Page sizes are clamped to 1..MAX_LIMIT before any request. User
 * coupons with no status filter come from two requests whose results are merged.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.CouponApi
import com.garderex.userapp.data.remote.dto.CouponListDataDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.CouponStatus
import com.garderex.userapp.domain.repository.CouponRepository

class CouponRepositoryImpl(
    private val api: CouponApi,
    private val dispatchers: DispatcherProvider,
) : CouponRepository {
    /**
     * On success only the page's items are kept; the three failure variants are returned
     * unchanged, so callers see the same error as the paged call.
     */
    override suspend fun getAvailable(page: Int, limit: Int): ApiResult<List<Coupon>> =
        when (val result = getAvailablePage(page = page, limit = limit)) {
            is ApiResult.Success -> ApiResult.Success(result.data.items)
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }

    override suspend fun getAvailablePage(
        page: Int,
        limit: Int,
    ): ApiResult<PageResult<Coupon>> =
        safeApiCall {
            // The clamped size is used for both the request and the page result, so the result
            // reports the size actually requested; for example, limit 0 becomes 1 and 200 becomes
            // 50.
            val pageSize = coercedLimit(limit)
            api.getAvailableCoupons(page = page, limit = pageSize).toPageResult(page, pageSize)
        }

    /**
     * Only page 1 at MAX_LIMIT is fetched, so at most 50 coupons come back per status request, or
     * up to 100 after merging when status is null.
     */
    override suspend fun getUserCoupons(status: CouponStatus?): ApiResult<List<Coupon>> =
        when (val result = getUserCouponsPage(status = status, page = 1, limit = MAX_LIMIT)) {
            is ApiResult.Success -> ApiResult.Success(result.data.items)
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }

    override suspend fun getUserCouponsPage(
        status: CouponStatus?,
        page: Int,
        limit: Int,
    ): ApiResult<PageResult<Coupon>> = safeApiCall {
        val pageSize = coercedLimit(limit)
        when (status) {
            CouponStatus.AVAILABLE -> api.getUserCoupons(
                type = TYPE_USABLE,
                page = page,
                limit = pageSize,
            ).toPageResult(page, pageSize, status)

            // USED and EXPIRED send the same unusable request, so both get the same coupons from
            // the API.
            CouponStatus.USED,
            CouponStatus.EXPIRED,
            -> api.getUserCoupons(
                type = TYPE_UNUSABLE,
                page = page,
                limit = pageSize,
            ).toPageResult(page, pageSize, status)

            // No status: merge the usable and unusable pages, dropping duplicate ids.
            null -> {
                // The two requests run one after the other inside the same safeApiCall block.
                val usable = api.getUserCoupons(type = TYPE_USABLE, page = page, limit = pageSize)
                val unusable = api.getUserCoupons(type = TYPE_UNUSABLE, page = page, limit = pageSize)
                val combined = (usable.list + unusable.list)
                    .map { it.toDomain() }
                    .distinctBy { it.id }
                // The limit is doubled because each source can add up to pageSize items. The total
                // is known only when both sides report one: 12 and 30 give 42, and a missing total
                // on either side gives null.
                PageResult(
                    items = combined,
                    page = page,
                    pageSize = pageSize * 2,
                    hasMore = usable.hasMore(page, pageSize) || unusable.hasMore(page, pageSize),
                    total = usable.totalCount()?.let { usableTotal ->
                        unusable.totalCount()?.let { usableTotal + it }
                    },
                )
            }
        }
    }

    override suspend fun claim(couponId: Long): ApiResult<Unit> =
        safeApiCall { api.receiveCoupon(couponId) }

    override suspend fun getOrderCoupons(preOrderNo: String): ApiResult<List<Coupon>> =
        safeApiCall {
            api.getOrderCoupons(preOrderNo).map { it.toDomain() }
        }

    override suspend fun getSceneCoupons(scenePositionId: Int): ApiResult<List<Coupon>> =
        safeApiCall {
            api.getUserAvailableCoupons(scenePositionId).map { it.toDomain() }
        }

    private companion object {
        const val TYPE_USABLE = "usable"
        const val TYPE_UNUSABLE = "unusable"
        const val MAX_LIMIT = 50

        fun coercedLimit(limit: Int): Int = limit.coerceIn(1, MAX_LIMIT)
    }
}

// The backend reports the total either as "total" or as "count".
private fun CouponListDataDto.totalCount(): Int? = total ?: count

// Without a known total, a full page is taken as a sign that more items may follow.
private fun CouponListDataDto.hasMore(page: Int, limit: Int): Boolean =
    totalCount()?.let { total ->
        page.toLong() * limit < total
    } ?: (list.size >= limit)

/**
 * hasMore multiplies as Long to avoid Int overflow: page 2, limit 10, total 25 gives 20 < 25, so
 * more follows; page 3 gives 30, so none.
 */
private fun CouponListDataDto.toPageResult(
    page: Int,
    limit: Int,
    status: CouponStatus? = null,
): PageResult<Coupon> =
    PageResult(
        items = list
            .map { it.toDomain() }
            .filter { status == null || it.status == status },
        page = page,
        pageSize = limit,
        hasMore = hasMore(page = page, limit = limit),
        total = totalCount(),
    )
