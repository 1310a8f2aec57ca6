/*
 * Turns a custom-factory product detail and the user's choices into a material top-up request, and
 * checks an account balance against that request. The request's unit weight text feeds the balance
 * check, so the first function builds what the second compares.
 */
package com.garderex.userapp.feature.customfactory

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.garderex.userapp.domain.model.CustomFactoryProductDetail
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import com.garderex.userapp.feature.materialtopup.materialWeightUnits

fun customFactoryMaterialRequest(
    detail: CustomFactoryProductDetail,
    state: CustomFactoryDetailState
): MaterialTopUpRequest {
    // Metal codes are matched case-insensitively, and any other code throws.
    val metal = when (detail.metalType.lowercase()) {
        "ag" -> MetalType.SILVER
        "au" -> MetalType.GOLD
        "pt" -> MetalType.PLATINUM
        else -> throw IllegalArgumentException("金属类型异常")
    }
    // A preset weight comes from the config whose id matches the selection; if none matches, an
    // empty string is used.
    val unitWeight = if (!detail.weightInputType) {
        detail.goldWeightConfigList
            .firstOrNull { it.id == state.selectedWeightConfigId }
            ?.weight.orEmpty()
            .trim()
    } else {
        state.weightInput.trim()
    }
    require(materialWeightUnits(unitWeight) > 0) { "商品克重异常" }
    // Products without quantity selection always order one piece, so a quantity of 3 still becomes
    // 1.
    val quantity = if (detail.enableQuantitySelection) state.quantity else 1
    require(quantity in 1..100) { "商品数量异常" }
    return MaterialTopUpRequest(
        metalType = metal.code,
        unitWeightGrams = unitWeight.toDouble(),
        quantity = quantity,
        unitWeightText = unitWeight
    )
}

fun customFactoryHasEnoughMaterial(
    request: MaterialTopUpRequest,
    balance: String
): Boolean {
    require(materialWeightUnits(balance) >= 0) { "账户余料异常" }
    // The required weight is the unit weight times the quantity in exact decimals: 2.5 times 4
    // needs 10, which is compared with the trimmed balance.
    val requiredUnits = BigDecimal.parseString(request.unitWeightText) * BigDecimal.fromInt(request.quantity)
    return BigDecimal.parseString(balance.trim()) >= requiredUnits
}
