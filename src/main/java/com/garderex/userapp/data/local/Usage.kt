package com.garderex.userapp.data.local

/**
 * 用量（行数 + 字节数）。
 */
data class Usage(
    val rowsCount: Long,
    val bytesCount: Double,
)
