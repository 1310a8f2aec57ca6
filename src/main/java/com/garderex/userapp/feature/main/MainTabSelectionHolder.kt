/*
 * Single shared holder for a requested main tab: set records it and bumps revision, and whoever
 * observes revision calls consume to take the tab once.
 */
package com.garderex.userapp.feature.main

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MainTabSelectionHolder {
    private var pendingTab: Int? = null
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    // Out-of-range tabs and tab 2 are ignored; any other tab bumps the revision.
    fun set(tab: Int) {
        if (tab !in 0..4) return
        if (tab == 2) return
        pendingTab = tab
        // The value is new each time, so repeating the same tab still makes revision emit.
        _revision.value += 1
    }

    // Returns the pending tab once and clears it.
    fun consume(): Int? {
        val tab = pendingTab
        pendingTab = null
        return tab
    }
}
