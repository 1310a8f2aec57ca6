/*
 * Pure helpers for group buys that gate exit confirmation, map metal codes to metal types, and
 * order payment methods before expanding the available channels for a scene.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.expandAvailableYikeChannels

const val GROUP_BUY_EXIT_PHRASE = "我已确认退出本次团购且不退还定金"

/**
 * Both conditions must hold: the countdown is exactly 0 and the typed text matches the phrase
 * exactly, with no trimming.
 */
fun canConfirmGroupBuyExit(seconds: Int, text: String): Boolean =
    seconds == 0 && text == GROUP_BUY_EXIT_PHRASE

/**
 * Case-insensitive, and any unrecognised code falls back to gold.
 */
fun groupBuyMetalType(code: String): MetalType = when (code.uppercase()) {
    "AG" -> MetalType.SILVER
    "PT" -> MetalType.PLATINUM
    else -> MetalType.GOLD
}

fun resolveGroupBuyPaymentMethods(
    methods: List<PaymentMethodPolicy>,
    sceneKey: PaymentSceneKey,
    projection: YikePaymentProjection?
): List<PaymentMethodPolicy> =
    methods.sortedWith(PaymentMethodSortComparator())
        .expandAvailableYikeChannels(sceneKey, projection)
