/*
 * Maps each deduction scene to a string, which is its constant name lowercased.
 */
package com.garderex.userapp.domain.model

/** 积分抵现接口 scene 参数。 */
enum class IntegralDeductionScene(val wireValue: String) {
    MALL("mall"),
    PLATE_EXCHANGE("plate_exchange"),
    SECKILL("seckill"),
    PINK("pink"),
    CUSTOM_FACTORY("custom_factory"),
    GOLD_BAR("gold_bar")
}
