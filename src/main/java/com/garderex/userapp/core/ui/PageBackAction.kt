/*
 * Makes a back callback that calls the latest onBack only while the page's lifecycle is RESUMED.
 * Back requests that arrive while the page is paused or stopped are dropped.
 */
package com.garderex.userapp.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun rememberPageBackAction(onBack: () -> Unit): () -> Unit {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Lets the remembered lambda call the newest onBack without being rebuilt.
    val currentOnBack by rememberUpdatedState(onBack)

    // The returned function keeps the same identity until the lifecycle changes.
    return remember(lifecycle) {
        {
            dispatchPageBack(lifecycle = lifecycle) {
                currentOnBack()
            }
        }
    }
}

// Runs onBack only while the page is resumed; returns whether it ran.
fun dispatchPageBack(lifecycle: Lifecycle, onBack: () -> Unit): Boolean {
    return if (lifecycle.currentState == Lifecycle.State.RESUMED) {
        onBack()
        true
    } else {
        false
    }
}
