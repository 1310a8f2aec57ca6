/*
 * Immutable snapshot of one recycling order that pairs typed weight and money with a RecycleStatus
 * and an epoch-millis creation time. The trailing string fields default to empty, so an order can
 * be built without its display details.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight

data class RecycleOrder(
    val id: Long,
    val orderNo: String,
    val metal: MetalType,
    val weight: Weight,
    val recycleAmount: Money,
    val status: RecycleStatus,
    /** Creation time in epoch millis. */
    val createdAtMs: Long,
    /** Status label for display. */
    val statusLabel: String = "",
    /** Shipping tracking number. */
    val expressNo: String = "",
    /** Actual weight as display string. */
    val actualWeight: String = "",
    /** Total close weight as display string. */
    val totalCloseWeight: String = "",
    /** Detector image. */
    val detectorImage: String = "",
)
