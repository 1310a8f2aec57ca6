/*
 * Describes one coupon as decoded from JSON with kotlinx.serialization, and performs no logic of
 * its own. Every property is nullable and defaults to null, so a payload can omit any key and
 * still decode. Many values are declared twice, once under the camelCase property name and once
 * under a snake_case @SerialName. Selected identifiers, amounts, times and the isUse flags are
 * routed through the custom Flexible serializers named in the imports.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
