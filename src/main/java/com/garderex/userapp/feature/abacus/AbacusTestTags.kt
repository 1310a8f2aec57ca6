/*
 * Holds constant Compose test tags for the abacus screen, so tests and UI code share one set of
 * strings; prefix tags become unique per-item tags once an id is appended.
 */
package com.garderex.userapp.feature.abacus

/**
 * 算盘页 Compose 测试标签。
 *
 * 命名约定：`abacus_` 前缀 + 子组件名 / 动态 id 后缀。
 */
object AbacusTestTags {

    /** 页面根容器。 */
    const val SCREEN = "abacus_screen"

    /** 概览卡节点。 */
    const val OVERVIEW = "abacus_overview"

    /** 子组件 tag（`_PREFIX` 结尾的需拼接 id 后缀）。 */
    const val TABS = "abacus_tabs"
    const val TAB_PREFIX = "abacus_tab_"
    const val RECORD_PREFIX = "abacus_record_"
    const val SELL_PREFIX = "abacus_sell_"
    const val DELETE_PREFIX = "abacus_delete_"
    /**
     * The tags from here down are full tags used as they stand, with no id suffix.
     */
    const val STICKY_BOTTOM = "abacus_sticky_bottom"
    const val ADD = "abacus_add"
    const val MAIN = "abacus_main"
    const val RECORDS = "abacus_records"
}
