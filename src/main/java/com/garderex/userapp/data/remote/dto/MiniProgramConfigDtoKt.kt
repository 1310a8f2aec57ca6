/*
 * Builds an IntegralDeductionConfig from the mini-program config, optionally for one scene. Each
 * setting takes the camelCase property first, then its snake_case twin, then a fixed default, so
 * either key naming works. Limits are clamped to zero or above, and a bad rate falls back to a
 * default.
 */
@file:JvmName("MiniProgramConfigDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionScene

internal fun MiniProgramConfigDto.toIntegralDeductionConfig(
    scene: IntegralDeductionScene? = null,
): IntegralDeductionConfig {
    val enabled = integralDeductionEnabled ?: integral_deduction_enabled ?: false

    // A scene-specific switch, when present, overrides the global one
    val sceneEnabled = when (scene) {
        null -> null
        // Mall counts as enabled when either the mall or the mall-fixed switch is true, with null
        // read as false, so this branch never yields null and never falls back to the global
        // switch.
        IntegralDeductionScene.MALL ->
            (integralDeductionMallEnabled ?: integral_deduction_mall_enabled ?: false) ||
                (integralDeductionMallFixedEnabled ?: integral_deduction_mall_fixed_enabled ?: false)
        IntegralDeductionScene.GOLD_BAR ->
            integralDeductionGoldBarEnabled ?: integral_deduction_gold_bar_enabled
        IntegralDeductionScene.SECKILL ->
            integralDeductionSeckillEnabled ?: integral_deduction_seckill_enabled
        IntegralDeductionScene.CUSTOM_FACTORY ->
            integralDeductionCustomFactoryEnabled ?: integral_deduction_custom_factory_enabled
        IntegralDeductionScene.PINK ->
            integralDeductionPinkEnabled ?: integral_deduction_pink_enabled
        IntegralDeductionScene.PLATE_EXCHANGE ->
            integralDeductionPlateExchangeEnabled ?: integral_deduction_plate_exchange_enabled
    }

    // For GOLD_BAR with both gold-bar fields null, sceneEnabled is null and the global value
    // decides.
    val finalEnabled = sceneEnabled ?: enabled
    val integerOnly = integralDeductionIntegerOnly ?: integral_deduction_integer_only ?: true
    val minCount = (integralDeductionMinCount ?: integral_deduction_min_count ?: 100).coerceAtLeast(0)
    val maxPerOrder = (integralDeductionMaxPerOrder ?: integral_deduction_max_per_order ?: 0).coerceAtLeast(0)
    // A rate of 0 or -0.5 becomes 0.01, the same as an unset rate.
    val rate = (integralDeductionRate ?: integral_deduction_rate ?: 0.01)
        .takeIf { it > 0.0 }
        ?: 0.01
    return IntegralDeductionConfig(
        enabled = finalEnabled,
        integerOnly = integerOnly,
        minCount = minCount,
        maxPerOrder = maxPerOrder,
        rate = rate,
    )
}
