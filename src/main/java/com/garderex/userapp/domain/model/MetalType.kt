package com.garderex.userapp.domain.model

/** 金属类型:1 黄金 / 2 白金 / 3 白银。 */
enum class MetalType(val code: Int) { GOLD(1), PLATINUM(2), SILVER(3) }
