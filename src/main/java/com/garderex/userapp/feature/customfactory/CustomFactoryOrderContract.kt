/*
 * Holds the fixed courier choices for custom-factory orders and works out which integral deduction
 * message, if any, to show.
 */
package com.garderex.userapp.feature.customfactory

val CUSTOM_FACTORY_COURIERS = listOf(
    CustomFactoryCourierOption(
        type = 2,
        name = "顺丰陆运",
        logoUrl = "https://static.example/mini/courier/sf-land.png",
        basePriceYuan = 15.0,
    ),
    CustomFactoryCourierOption(
        type = 3,
        name = "顺丰空运",
        logoUrl = "https://static.example/mini/courier/sf-air.png",
        basePriceYuan = 24.0,
    ),
    CustomFactoryCourierOption(
        type = 4,
        name = "顺丰到付",
        logoUrl = "https://static.example/mini/courier/sf-cod.png",
        basePriceYuan = 0.0,
        cod = true,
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
