/*
 * Maps integer codes to goods sources by scanning entries; an unmatched code such as 5 yields
 * PLATFORM.
 */
package com.garderex.userapp.domain.model

/** 商品来源。 */
enum class GoodsSource(val code: Int) {
    PLATFORM(0),
    CUSTOM(1);

    companion object {
        /** 未知 code 时回落为 [PLATFORM]。 */
        fun fromCode(code: Int): GoodsSource =
            entries.find { it.code == code } ?: PLATFORM
    }
}
