/*
 * Sends one back callback to both the platform back system and the shared in-app dispatcher from
 * the composition local. The dispatcher entry is removed when the composable leaves or is
 * disabled.
 */
package com.garderex.userapp.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.rememberUpdatedState

val LocalAppBackDispatcher = staticCompositionLocalOf { AppBackDispatcher() }

@Composable
fun AppBackHandler(
    enabled: Boolean = true,
    onBack: () -> Unit,
) {
    val dispatcher = LocalAppBackDispatcher.current
    // Calling through updated state keeps the latest lambda without re-registering on each
    // recomposition.
    val currentOnBack = rememberUpdatedState(onBack)
    PlatformBackHandler(enabled = enabled) {
        currentOnBack.value()
    }
    DisposableEffect(dispatcher, enabled) {
        if (!enabled) return@DisposableEffect onDispose { }
        val registration = dispatcher.register { currentOnBack.value() }
        onDispose { registration.dispose() }
    }
}
