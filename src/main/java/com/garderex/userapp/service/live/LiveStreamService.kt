/*
 * Starts and stops pushing or pulling a room's live stream.
 */
package com.garderex.userapp.service.live

interface LiveStreamService {
    fun startPush(roomId: String)
    fun stopPush()
    fun startPull(roomId: String)
    fun stopPull()
}
