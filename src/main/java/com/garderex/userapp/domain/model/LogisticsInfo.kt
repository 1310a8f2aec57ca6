/*
 * Holds a shipment's carrier, tracking number, latest event and event history.
 */
package com.garderex.userapp.domain.model

data class LogisticsInfo(
    val carrier: String,          // 承运公司
    val trackingNo: String,       // 运单号
    val latestEvent: String?,     // 最新节点描述，可为空
    val events: List<LogisticsEvent>,
    val isAvailable: Boolean = true,
) {
    companion object {
        /**
         * A single shared instance with blank fields, no events and isAvailable false, which marks
         * that logistics data is absent.
         */
        val UNAVAILABLE = LogisticsInfo(
            carrier = "",
            trackingNo = "",
            latestEvent = null,
            events = emptyList(),
            isAvailable = false,
        )
    }
}
