/*
 * Maps integer codes to goods statuses by scanning entries; an unmatched code such as -1 yields
 * PENDING.
 */
package com.garderex.userapp.domain.model

/** 商品状态。 */
enum class GoodsStatus(val code: Int) {
    PENDING(0),
    ON_SALE(1),
    OFF_SALE(2);

    companion object {
        /** 未知 code 时回落为 [PENDING]。 */
        fun fromCode(code: Int): GoodsStatus =
            entries.find { it.code == code } ?: PENDING
    }
}
