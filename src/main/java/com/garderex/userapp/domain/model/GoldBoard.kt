package com.garderex.userapp.domain.model

/**
 * 金条行情看板。
 */
data class GoldBoard(
    /** 行情开关是否打开。 */
    val isOpen: Boolean,
    val vipRows: List<BoardRow>,
    val svipRows: List<BoardRow>,
    val recycleDept: RecycleDept,
)
