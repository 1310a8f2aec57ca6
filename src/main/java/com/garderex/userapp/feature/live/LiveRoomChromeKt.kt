/*
 * Builds a LiveRoomChrome from LiveRoomState and checks whether a snapshot still fits the current
 * state. roomChrome takes its own earlier result as previous. Missing prices and balance are then
 * filled from that snapshot. The checks below decide whether actions on a chrome are allowed.
 */
@file:JvmName("LiveRoomChromeKt")

package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.MetalType

fun LiveRoomState.roomChrome(previous: LiveRoomChrome?): LiveRoomChrome? {
  // Only chrome built for the same viewer may be carried over.
  val stablePrevious = previous?.takeIf { it.viewerId == currentUserId }
  // While switching rooms, keep showing the previous chrome.
  if (loadState is RoomLoadState.Loading && isSwitchingRoom && room != null) {
    // This can be null when the viewer has changed.
    return stablePrevious
  }
  return if (loadState is RoomLoadState.Success && room != null) {
    // Prices fall back to the previous snapshot whenever they are null. A remembered balance is
    // kept only if its metal matches, so a gold balance never appears under silver.
    LiveRoomChrome(
      roomId = room.id,
      viewerId = currentUserId,
      anchorMemberId = room.anchorMemberId,
      anchorNickname = anchorNickname,
      anchorAvatar = anchorAvatar,
      onlineCount = onlineCount,
      totalViews = totalViews,
      followed = anchorFollowed,
      followStateConfirmed = isAnchorFollowStateConfirmed,
      followLoading = isFollowLoading,
      loggedIn = isLoggedIn,
      goodsCount = goods.size,
      metalPrices = metalPrices ?: stablePrevious?.metalPrices,
      metalType = displayedMetalType,
      balanceGrams = displayedMetalBalanceGrams
        ?: stablePrevious?.takeIf { it.metalType == displayedMetalType }?.balanceGrams,
    )
  } else {
    null
  }
}

fun LiveRoomState.canUseRoomChrome(chrome: LiveRoomChrome): Boolean {
  // A chrome counts only if it matches the current room and viewer, and no room switch is in
  // progress.
  return loadState is RoomLoadState.Success &&
    !isSwitchingRoom &&
    room?.id == chrome.roomId &&
    currentUserId == chrome.viewerId
}

fun LiveRoomState.canBuyFromRoomChrome(chrome: LiveRoomChrome): Boolean {
  return canUseRoomChrome(chrome) && showMetalWidget && displayedMetalBalanceGrams != null
}

fun LiveRoomChrome.hasMetalQuote(): Boolean {
  // With no price snapshot there is no quote; otherwise the price of the displayed metal decides.
  val prices = metalPrices ?: return false
  val quote = when (metalType) {
    MetalType.GOLD -> prices.gold
    MetalType.PLATINUM -> prices.platinum
    MetalType.SILVER -> prices.silver
  }
  return quote.isValid()
}
