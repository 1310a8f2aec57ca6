/*
 * Groups one month's LiveRoom records under a year and month, with a display label.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveRoom

data class LiveActivityMonth(
    val year: Int,
    val month: Int,
    val records: List<LiveRoom>
) {
    /**
     * Built once at construction from year, month and records.size.
     */
    val label: String = "${year}年${month}月（共${records.size}场）"
}
