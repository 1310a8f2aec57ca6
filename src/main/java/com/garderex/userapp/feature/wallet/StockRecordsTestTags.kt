/*
 * Fixed tag strings that tests use to find the stock records screen, its two tabs, its list and
 * its cards.
 */
package com.garderex.userapp.feature.wallet

object StockRecordsTestTags {
    const val SCREEN = "stock_records_screen"
    const val TABS = "stock_records_tabs"
    const val STORAGE_TAB = "stock_records_tab_storage"
    const val DEDUCTION_TAB = "stock_records_tab_deduction"
    const val LIST = "stock_records_list"
    const val CARD_PREFIX = "stock_records_card_"
}
