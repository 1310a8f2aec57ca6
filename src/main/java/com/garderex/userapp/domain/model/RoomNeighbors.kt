/*
 * Holds a possibly absent current room with lists of rooms before and after it.
 */
package com.garderex.userapp.domain.model

data class RoomNeighbors(
    val current: LiveRoom?,
    val previous: List<LiveRoom>,
    val next: List<LiveRoom>,
)
