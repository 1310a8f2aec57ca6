/*
 * A process-wide holder that pairs a one-shot refresh flag with a revision counter observers can
 * collect; request() sets both and selects the tab, and the tab clears the flag when it reads it.
 */
package com.garderex.userapp.feature.main

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Switches the main screen to tab 4 and flags a one-shot refresh that the tab consumes.
 */
object ContentSubmitLandingHolder {
    private var pendingRefresh = false
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    fun request() {
        pendingRefresh = true
        // Incrementing gives each request a new value, so the StateFlow emits even if the flag was
        // already set.
        _revision.value += 1L
        MainTabSelectionHolder.set(4)
    }

    fun consumeRefresh(): Boolean {
        // Returns true at most once per request.
        val r = pendingRefresh
        pendingRefresh = false
        return r
    }
}
