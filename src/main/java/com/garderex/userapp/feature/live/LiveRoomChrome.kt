/*
 * Immutable snapshot of one live room's header, follow status, goods count and metal-price widget
 * values, kept per viewer.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.MetalPriceSnapshot
import com.garderex.userapp.domain.model.MetalType

/**
 * balanceGrams is null when no balance is known; it is reused from an older snapshot only for the
 * same metalType.
 */
data class LiveRoomChrome(
  val roomId: Long,
  val viewerId: Long,
  val anchorMemberId: Long,
  val anchorNickname: String,
  val anchorAvatar: String,
  val onlineCount: Int,
  val totalViews: Int,
  val followed: Boolean,
  val followStateConfirmed: Boolean,
  val followLoading: Boolean,
  val loggedIn: Boolean,
  val goodsCount: Int,
  val metalPrices: MetalPriceSnapshot?,
  val metalType: MetalType,
  val balanceGrams: String?,
)
