package com.garderex.userapp.domain.model

/** 订单中心各入口的待处理数量。 */
data class OrderCenterBadgeCounts(
    val storeOrderCount: Int = 0,
    val goldBarOrderCount: Int = 0,
    val goldBarLockPriceCount: Int = 0,
    val goldBarWaitPayCount: Int = 0,
    val lockPriceOrderCount: Int = 0,
    val flashSaleOrderCount: Int = 0,
    val factoryOrderCount: Int = 0,
    val groupBuyingOrderCount: Int = 0
)
