/*
 * Holds the remote configuration payload as one serializable value, covering version and upgrade
 * info, payment and recharge switches, pickup details, withdrawal values, metal settings and
 * integral deduction options. Every property has a default, so a key missing from the JSON decodes
 * to null (or an empty metalConfigs list) instead of failing. For example, a payload carrying only
 * version yields every other property null. The class only stores what was decoded, and callers
 * read the fields and decide what each one means. goldMaterialType stays a raw JsonElement, so its
 * shape is left to whoever reads it.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The annotated properties go through the project's flexible serializers, which decide how their
 * raw JSON becomes Boolean? or String?. The rest use the default decoding and get none of that
 * handling. Each integral deduction setting appears twice, in camelCase and in snake_case, as
 * separate properties. Both are filled independently from whichever key the JSON carries, and
 * nothing here merges them, so a reader must check both. Rates, minimums and ratios such as
 * appRechargeAlipayFeeRate, lowest and withdrawalDeductionRatio are kept as strings, so turning
 * them into numbers is up to the caller.
 */
@Serializable
data class MiniProgramConfigDto(
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val groupBuyFrontVisible: Boolean? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val version: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val miniVersion: String? = null,
    /** 安卓下载地址 */
    val androidAddress: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val openUpgrade: String? = null,
    val alipayList: String? = null,
    val bankCardList: String? = null,
    val onlinePaymentIsOpen: Boolean? = null,
    val pickupShopName: String? = null,
    val pickupAddress: String? = null,
    val pickupPhone: String? = null,
    val pickupBusinessHours: String? = null,
    val goldBarMallBalancePayEnabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val plateExchangeGoldBarOnlyEnabled: Boolean? = null,
    val appRechargeAlipayEnabled: Boolean? = null,
    val appRechargeAlipayCode: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val appRechargeAlipayFeeRate: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val lowest: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val withdrawalDeductionRatio: String? = null,
    val goldMaterialType: JsonElement? = null,
    val metalConfigs: List<MetalConfigDto> = emptyList(),
    /** 积分抵扣相关字段（驼峰与下划线两种写法并存） */
    val integralDeductionEnabled: Boolean? = null,
    val integral_deduction_enabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integralDeductionMallEnabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integral_deduction_mall_enabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integralDeductionMallFixedEnabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integral_deduction_mall_fixed_enabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integralDeductionGoldBarEnabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integral_deduction_gold_bar_enabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integralDeductionSeckillEnabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integral_deduction_seckill_enabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integralDeductionCustomFactoryEnabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integral_deduction_custom_factory_enabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integralDeductionPinkEnabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integral_deduction_pink_enabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integralDeductionPlateExchangeEnabled: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val integral_deduction_plate_exchange_enabled: Boolean? = null,
    val integralDeductionIntegerOnly: Boolean? = null,
    val integral_deduction_integer_only: Boolean? = null,
    val integralDeductionMinCount: Int? = null,
    val integral_deduction_min_count: Int? = null,
    val integralDeductionMaxPerOrder: Int? = null,
    val integral_deduction_max_per_order: Int? = null,
    val integralDeductionRate: Double? = null,
    val integral_deduction_rate: Double? = null
)
