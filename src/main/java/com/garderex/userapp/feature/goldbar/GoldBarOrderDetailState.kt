/*
 * Immutable snapshot of the order detail screen, starting in loading with no detail or error;
 * pickupStore is never null because it defaults to a fresh PickupStoreInfo.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.feature.order.PickupStoreInfo

data class GoldBarOrderDetailState(
    val detail: GoldBarOrderDetail? = null,
    val loading: Boolean = true,
    val operating: Boolean = false,
    val error: String? = null,
    val pickupStore: PickupStoreInfo = PickupStoreInfo(),
) : UiState
