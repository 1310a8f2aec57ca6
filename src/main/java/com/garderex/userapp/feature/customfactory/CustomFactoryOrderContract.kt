/*
 * Holds the fixed courier choices for custom-factory orders and works out which integral deduction
 * message, if any, to show.
 */
package com.garderex.userapp.feature.customfactory

val CUSTOM_FACTORY_COURIERS = listOf(
    CustomFactoryCourierOption(
        id = 2,
        name = "顺丰陆运",
        logoUrl = "https://static.example/mini/courier/sf-land.png",
        extraFee = 15.0,
    ),
    CustomFactoryCourierOption(
        id = 3,
        name = "顺丰空运",
        logoUrl = "https://static.example/mini/courier/sf-air.png",
        extraFee = 24.0,
    ),
    CustomFactoryCourierOption(
        id = 4,
        name = "顺丰到付",
        logoUrl = "https://static.example/mini/courier/sf-cod.png",
        extraFee = 0.0,
        isPayCod = true,
    ),
)

/**
 * An empty result means no message; nothing is shown until at least one integral is selected.
 */
fun customFactoryIntegralValidationMessage(state: CustomFactoryOrderState): String {
    if (state.integral.selectedCount <= 0) return ""
    // An explicit validation message wins; otherwise an unusable integral shows the preview's
    // reason, then the default text.
    return state.integral.validationMessage.ifBlank {
        if (state.integral.canUse) ""
        else state.integral.preview?.unavailableReason.orEmpty().ifBlank { "当前订单暂不可使用贝币抵扣" }
    }
}
