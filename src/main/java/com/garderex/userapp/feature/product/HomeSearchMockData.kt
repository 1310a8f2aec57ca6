/*
 * Supplies a fixed list of ten hot-search keywords, each paired with a badge or with null when
 * none applies.
 */
package com.garderex.userapp.feature.product

object HomeSearchMockData {
    /**
     * Order is as written; three entries omit the badge and get null.
     */
    val hotSearches: List<HotSearchMock> = listOf(
        HotSearchMock("足金999手镯", SearchBadge.HOT),
        HotSearchMock("古法黄金项链", SearchBadge.HOT),
        HotSearchMock("投资金条100g", SearchBadge.RISING),
        HotSearchMock("龙年生肖金饰", SearchBadge.NEW),
        HotSearchMock("黄金转运珠", SearchBadge.HOT),
        HotSearchMock("百福碗摆件"),
        HotSearchMock("铂金钻戒", SearchBadge.NEW),
        HotSearchMock("宝宝金锁"),
        HotSearchMock("黄金耳钉"),
        HotSearchMock("足金戒指", SearchBadge.RISING),
    )
}
