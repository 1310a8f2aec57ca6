/*
 * Keeps at most one pending landing request for the main screen; set() replaces it and bumps a
 * revision counter that observers collect, and consume or consumeIf hands it out once and then
 * clears it.
 */
package com.garderex.userapp.feature.main

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MainLandingHolder {
    private var pending: MainLandingRequest? = null
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    fun set(request: MainLandingRequest) {
        pending = request
        // A fresh value each time makes the StateFlow emit even when the same request is set
        // twice.
        _revision.value += 1L
    }

    fun consume(): MainLandingRequest? {
        val current = pending
        pending = null
        return current
    }

    fun consumeIf(predicate: (MainLandingRequest) -> Boolean): MainLandingRequest? {
        val current = pending ?: return null
        // A rejected request stays pending for a later consume call.
        if (!predicate(current)) return null
        pending = null
        return current
    }
}
