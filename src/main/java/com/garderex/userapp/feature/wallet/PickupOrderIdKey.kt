/*
 * Keys pickup order list items by their order id.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.WithdrawOrder

internal val PickupOrderIdKey: (WithdrawOrder) -> Long = { it.id }
