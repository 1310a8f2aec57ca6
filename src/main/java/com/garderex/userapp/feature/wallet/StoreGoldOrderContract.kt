/*
 * Defines the tab list and page size for the store-gold order list; each tab pairs a label with
 * the status code string it filters by.
 */
package com.garderex.userapp.feature.wallet

private const val PAGE_SIZE = 20

val defaultTabs: List<StoreGoldOrderTab> = listOf(
    StoreGoldOrderTab("\u5168\u90e8", ""),
    StoreGoldOrderTab("\u5f85\u7b7e\u6536", "0"),
    StoreGoldOrderTab("\u5df2\u7b7e\u6536", "1"),
    StoreGoldOrderTab("\u68c0\u6d4b\u4e2d", "5"),
    StoreGoldOrderTab("\u5f85\u786e\u8ba4", "2"),
    StoreGoldOrderTab("\u5f85\u5145\u503c", "3"),
    StoreGoldOrderTab("\u5df2\u5b8c\u6210", "4"),
)

/**
 * Gives read-only access to the file-private page size of 20.
 */
val storeGoldOrderPageSize: Int
    get() = PAGE_SIZE
