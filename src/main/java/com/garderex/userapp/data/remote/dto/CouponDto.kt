package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.CouponStatus
import com.garderex.userapp.domain.model.CouponType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ids that are zero or negative are skipped: id = 0 with couponId = 55 yields 55, and with no
 * positive candidate the id is 0.
 */
fun CouponDto.toDomain(): Coupon {
    // 取第一个大于 0 的候选 id
    val resolvedId =
        listOfNotNull(id, userCouponId, cid, couponId)
            .firstOrNull { it > 0L } ?: 0L
    val resolvedName = name ?: couponName ?: title.orEmpty()
    val resolvedCouponType = couponType ?: couponTypeSnake ?: 1
    val resolvedDiscountRate = discountRate
    // Any discount rate or percentage text, couponType 2 or useType 4 forces DISCOUNT; otherwise
    // couponType decides, and a missing one counts as 1 and so becomes CASH.
    val resolvedType =
        when {
            !resolvedDiscountRate.isNullOrBlank() -> CouponType.DISCOUNT
            !percentageNum.isNullOrBlank() -> CouponType.DISCOUNT
            resolvedCouponType == 2 -> CouponType.DISCOUNT
            (useType ?: useTypeSnake) == 4 -> CouponType.DISCOUNT
            else -> mapCouponType(resolvedCouponType)
        }
    val resolvedCouponPriceYuan = couponPrice ?: couponPriceSnake ?: money
    val resolvedDiscount = discount ?: discountRate ?: percentageNum
    val resolvedMaxDiscountPriceYuan = maxDiscountPrice ?: maxDiscountPriceSnake
    val resolvedUseMinPriceYuan = useMinPrice ?: useMinPriceSnake ?: minPrice
    val resolvedStartTime = startTime ?: startTimeSnake
    val resolvedEndTime = endTime ?: endTimeSnake
    val resolvedIsUse = isUse ?: isUseSnake
    val resolvedUseType = useType ?: useTypeSnake ?: 0
    val resolvedUseStartTime = useStartTimeStr ?: useStartTimeStrSnake
    val resolvedUseEndTime = useEndTimeStr ?: useEndTimeStrSnake
    // Used only when validStr is absent or unrecognised; validStr "usable" yields AVAILABLE even
    // when status is 1.
    val mappedStatus = mapCouponStatus(status, resolvedIsUse)
    // discountBps is filled only for DISCOUNT coupons, and a zero maximum discount becomes null.
    // Missing start or end times become 0 or Long.MAX_VALUE, leaving that side of the window open.
    return Coupon(
        id = resolvedId,
        name = resolvedName,
        type = resolvedType,
        amount = Money(parseMoneyOrZero(resolvedCouponPriceYuan)),
        discountBps = if (resolvedType == CouponType.DISCOUNT) resolveDiscountBps(resolvedDiscount) else null,
        maxDeduction = resolvedMaxDiscountPriceYuan?.let(::parseMoneyOrZero)?.takeIf { it > 0L }?.let(::Money),
        minSpend = Money(parseMoneyOrZero(resolvedUseMinPriceYuan)),
        validFromMs = normalizeDateTimeToMillis(resolvedStartTime, fallback = 0L),
        validToMs = normalizeDateTimeToMillis(resolvedEndTime, fallback = Long.MAX_VALUE),
        status = when (validStr?.lowercase()) {
            "overdue" -> CouponStatus.EXPIRED
            "notstart" -> CouponStatus.EXPIRED
            "unusable" -> CouponStatus.USED
            "usable" -> CouponStatus.AVAILABLE
            else -> mappedStatus
        },
        useType = resolvedUseType,
        validityLabel =
            when {
                day != null && day > 0 -> "领取后${day}天内可用"
                !resolvedUseStartTime.isNullOrBlank() && !resolvedUseEndTime.isNullOrBlank() ->
                    "$resolvedUseStartTime - $resolvedUseEndTime"
                else -> ""
            },
    )
}

private fun mapCouponType(typeInt: Int): CouponType = when (typeInt) {
    2 -> CouponType.DISCOUNT
    3 -> CouponType.FREE_SHIPPING
    else -> CouponType.CASH
}

private fun resolveDiscountBps(raw: String?): Long {
    // Missing or non-numeric text gives 10000, the same as a 1.0 multiplier; "85" takes the
    // percentage branch and gives 8500.
    val value = raw?.takeIf { it.isNotBlank() }?.toDoubleOrNull() ?: return 10_000L
    // 兼容两种表示：
    // - <= 1.0 视为折扣倍数（0.95 => 9500）
    // - > 1.0 按百分数处理（乘以 100）
    val bps = if (value <= 1.0) value * 10_000.0 else value * 100.0
    return bps.toLong()
}

/**
 * isUse is consulted only when status is null or outside 0 to 2; anything left unmatched counts as
 * AVAILABLE.
 */
private fun mapCouponStatus(status: Int?, isUse: Int?): CouponStatus = when {
    // status 0=可用 1=已使用 2=过期
    status == 1 -> CouponStatus.USED
    status == 2 -> CouponStatus.EXPIRED
    status == 0 -> CouponStatus.AVAILABLE
    // status 无法识别时回退到 isUse
    isUse == 1 -> CouponStatus.USED
    isUse == 2 -> CouponStatus.EXPIRED
    else -> CouponStatus.AVAILABLE
}

private fun parseMoneyOrZero(yuanText: String?): Long =
    // 金额字段是“元”字符串（可带小数），这里统一转成“分”(Long)；解析失败按 0 处理。
    yuanText?.takeIf { it.isNotBlank() }?.let { text ->
        runCatching { Money.ofYuan(text).fen }.getOrNull()
    } ?: Money.ofFen(0).fen

/**
 * 时间字段既可能是时间戳字符串（秒或毫秒），也可能是本地时间字符串（YYYY-MM-DD HH:mm:ss）。
 * 这里统一转换为 epoch millis。
 */
private fun normalizeDateTimeToMillis(raw: String?, fallback: Long): Long {
    if (raw.isNullOrBlank()) return fallback
    // "1700000000" is below 1e12, so it is read as seconds and becomes 1700000000000.
    raw.toLongOrNull()?.let { ts ->
        // < 1e12 视为秒，>= 1e12 视为毫秒
        return if (ts < 1_000_000_000_000L) ts * 1000L else ts
    }
    // 按 GMT+8 简单解析常见格式。
    val offsetMillis = 8 * 60 * 60 * 1000L
    // The wall-clock time is computed as if it were UTC and then moved back eight hours; a string
    // that does not match returns the fallback.
    return parseLocalDateTimeMillis(raw)?.let { it - offsetMillis } ?: fallback
}

private fun parseLocalDateTimeMillis(raw: String): Long? {
    val normalized = raw.trim()
    val regex = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:\s+(\d{2}):(\d{2}):(\d{2}))?$""")
    val match = regex.matchEntire(normalized) ?: return null
    val year = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
    val month = match.groupValues.getOrNull(2)?.toIntOrNull() ?: return null
    val day = match.groupValues.getOrNull(3)?.toIntOrNull() ?: return null
    // Without a time part these groups are empty strings, so toIntOrNull fails and the time
    // defaults to midnight.
    val hour = match.groupValues.getOrNull(4)?.toIntOrNull() ?: 0
    val minute = match.groupValues.getOrNull(5)?.toIntOrNull() ?: 0
    val second = match.groupValues.getOrNull(6)?.toIntOrNull() ?: 0
    val days = daysSinceEpoch(year, month, day)
    val dayMillis = days * 24L * 60L * 60L * 1000L
    val timeMillis = ((hour * 3600L) + (minute * 60L) + second) * 1000L
    return dayMillis + timeMillis
}

private fun daysSinceEpoch(year: Int, month: Int, day: Int): Long {
    // days since 1970-01-01 (UTC)
    val y = if (month <= 2) year - 1 else year
    val m = if (month <= 2) month + 12 else month
    val era = y / 400
    val yoe = y - era * 400
    val doy = (153 * (m - 3) + 2) / 5 + day - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // 146097 days fill a 400-year cycle, and 719468 moves the origin so 1970-01-01 gives 0: y
    // 1969, era 4, yoe 369, doy 306, doe 135080, and 584388 + 135080 - 719468 = 0.
    val days = era * 146097 + doe - 719468
    return days.toLong()
}

/*
 * Describes one coupon as decoded from JSON with kotlinx.serialization, and performs no logic of
 * its own. Every property is nullable and defaults to null, so a payload can omit any key and
 * still decode. Many values are declared twice, once under the camelCase property name and once
 * under a snake_case @SerialName. Selected identifiers, amounts, times and the isUse flags are
 * routed through the custom Flexible serializers named in the imports.
 */

/**
 * Each camelCase and snake_case pair is decoded on its own, and nothing here merges or prefers
 * either one. For example, {"coupon_type":2} yields couponTypeSnake = 2 with couponType left null,
 * and a payload with both keys fills both. Readers must therefore check both members of a pair,
 * and also id, cid, couponId and userCouponId, which have no precedence here. Removing the null
 * defaults would make kotlinx.serialization reject any payload that lacks that key.
 */
@Serializable
data class CouponDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val id: Long? = null,
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val cid: Long? = null,
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val couponId: Long? = null,

    val name: String? = null,
    @SerialName("coupon_name") val couponName: String? = null,
    val title: String? = null,

    @Serializable(with = FlexibleLongOrNullSerializer::class)
    @SerialName("user_coupon_id") val userCouponId: Long? = null,
    val couponType: Int? = null,
    @SerialName("coupon_type") val couponTypeSnake: Int? = null,
    val useType: Int? = null,
    @SerialName("use_type") val useTypeSnake: Int? = null,
    val day: Int? = null,
    val useStartTimeStr: String? = null,
    @SerialName("use_start_time_str") val useStartTimeStrSnake: String? = null,
    val useEndTimeStr: String? = null,
    @SerialName("use_end_time_str") val useEndTimeStrSnake: String? = null,

    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val couponPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    @SerialName("coupon_price") val couponPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val discount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val maxDiscountPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    @SerialName("max_discount_price") val maxDiscountPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val useMinPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    @SerialName("use_min_price") val useMinPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val money: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val minPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val startTime: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    @SerialName("start_time") val startTimeSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val endTime: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    @SerialName("end_time") val endTimeSnake: String? = null,

    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val discountRate: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val percentageNum: String? = null,

    val displayText: String? = null,
    val displayAmount: String? = null,
    val validStr: String? = null,
    val status: Int? = null,

    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val isUse: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    @SerialName("is_use") val isUseSnake: Int? = null
)
