/*
 * Holds the latest parsed deep link as a single StateFlow event. accept() replaces any pending
 * event with a new id, and markHandled() clears it only while that id is still current.
 */
package com.garderex.userapp.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DeepLinkCenter {
    private val mutableEvent = MutableStateFlow<DeepLinkEvent?>(null)
    val event: StateFlow<DeepLinkEvent?> = mutableEvent
    private var nextId = 0L

    fun accept(rawUrl: String): Boolean {
        val route = DeepLinkRouter.parse(rawUrl) ?: return false
        nextId += 1
        mutableEvent.value = DeepLinkEvent(id = nextId, route = route)
        return true
    }

    fun markHandled(id: Long) {
        if (mutableEvent.value?.id == id) {
            mutableEvent.value = null
        }
    }
}
