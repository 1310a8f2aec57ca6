/*
 * Names where a share handoff leads: one room, or the live list.
 */
package com.garderex.userapp.feature.live

/** Navigation destination for share handoff. */
enum class LiveShareInviteDestination {
    ROOM,
    LIVE_LIST,
}
