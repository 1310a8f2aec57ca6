/*
 * Paging helpers for order lists: page size, error texts, load-more guards and per-order key
 * strings.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.FactoryCenterOrder
import com.garderex.userapp.domain.model.LockPriceCenterOrder

private const val PAGE_SIZE = 20

private const val NETWORK_ERROR = "网络异常，请稍后重试"
private const val LOAD_ERROR = "加载失败"

/**
 * Load more only when pages remain and no load, refresh or load-more is running.
 */
internal fun LockPriceOrderListState.canLoadMore(): Boolean =
    hasMore && !loading && !refreshing && !loadingMore

internal fun FactoryOrderListState.canLoadMore(): Boolean =
    hasMore && !loading && !refreshing && !loadingMore

internal fun GroupBuyingOrderListState.canLoadMore(): Boolean =
    hasMore && !loading && !refreshing && !loadingMore

/**
 * A blank order number falls back to the id, e.g. orderNo "" and id 7 give "id:7".
 */
fun lockPriceOrderStableId(order: LockPriceCenterOrder): String = order.orderNo.ifBlank { "id:${order.id}" }
fun factoryOrderStableId(order: FactoryCenterOrder): String = order.orderNo.ifBlank { "id:${order.id}" }
