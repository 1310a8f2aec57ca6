/*
 * One tracking entry: a raw Long timestamp plus optional ready-to-show time text.
 */
package com.garderex.userapp.domain.model

data class LogisticsEvent(
    val timestamp: Long,
    val description: String,
    /** 操作地点，无则 null */
    val location: String? = null,
    /** 时间显示文案，默认空 */
    val displayTime: String = ""
)
