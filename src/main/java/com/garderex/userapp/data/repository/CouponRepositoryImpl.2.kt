/*
 * Loads coupon pages, coupon stats, code validation and physical-coupon redemption from a remote
 * service, and returns each outcome as a Result. Because of runCatching, an exception from the
 * call, from requireData or from conversion becomes a failure instead of being thrown. The list
 * path picks one of two listCoupons calls, then builds a PageResult with the private extensions at
 * the end.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.dto.CouponListDataDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.CouponStatus

class CouponRepositoryImpl(
    private val api: Service,
) : CouponRepository {

    override suspend fun getCoupons(
        page: Int,
        limit: Int,
        status: CouponStatus?,
    ): Result<PageResult<Coupon>> =
        runCatching {
            // A null status leaves out the filter argument entirely rather than sending a wire
            // value.
            val dto = if (status != null) {
                api.listCoupons(
                    page = page,
                    limit = limit,
                    status = status.wireValue(),
                )
            } else {
                api.listCoupons(
                    page = page,
                    limit = limit,
                )
            }.requireData()

            // Items are filtered by status again after mapping, but hasMore and total come from
            // the unfiltered response, so a page can hold fewer than limit coupons and still
            // report more.
            val page = dto.toPageResult(
                page = page,
                limit = limit,
                status = status,
            )

            page
        }

    override suspend fun getCouponStats(): Result<CouponStats> = runCatching {
        api.getCouponStats()
            .requireData()
            .toDomain()
    }

    override suspend fun validateCoupon(code: String): Result<CouponValidation> = runCatching {
        api.validateCoupon(CouponValidateRequestDto(code))
            .requireData()
            .toDomain()
    }

    override suspend fun redeemPhysicalCoupon(code: String): Result<CouponRedeemResult> =
        runCatching {
            api.redeemPhysicalCoupon(PhysicalCouponRedeemRequestDto(code))
                .requireData()
                .toDomain()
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
        limit = limit,
        hasMore = hasMore(page = page, limit = limit),
        total = totalCount(),
    )
