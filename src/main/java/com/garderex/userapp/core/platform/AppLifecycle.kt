/*
 * Process-wide foreground/background state. MainActivity marks FOREGROUND in onStart and
 * BACKGROUND in onStop; until the first mark the state is UNKNOWN.
 */
package com.garderex.userapp.core.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class AppLifecycleState {
    UNKNOWN,
    FOREGROUND,
    BACKGROUND,
}

object AppLifecycle {
    private val mutableState = MutableStateFlow(AppLifecycleState.UNKNOWN)
    val state: StateFlow<AppLifecycleState> = mutableState.asStateFlow()

    fun markForeground() {
        mutableState.value = AppLifecycleState.FOREGROUND
    }

    fun markBackground() {
        mutableState.value = AppLifecycleState.BACKGROUND
    }
}
