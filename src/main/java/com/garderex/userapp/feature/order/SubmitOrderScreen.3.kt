/*
 * Flips the order agreement flag and scales content to a fixed design width. When enabled, the
 * wrapper measures the available width and replaces LocalDensity for its content.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.garderex.userapp.core.ui.appDesignDensity

/**
 * Sends the inverse of the current agreed value as the new one.
 */
private fun toggleAgreement(model: OrderConfirmViewModel, state: State<OrderConfirmState>) {
    model.sendEvent(OrderConfirmEvent.ToggleAgreement(!state.value.agreed))
}

@Composable
private fun OrderConfirmDesignScale(
    enabled: Boolean,
    content: @Composable () -> Unit
) {
    // When disabled, content is drawn directly at the unchanged density.
    if (!enabled) {
        content()
        return
    }

    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Scale relative to a 390dp-wide design so the layout fills the available width.
        val scale = maxWidth.value / 390f
        // Rebuilt only when density or scale changes; a 780dp width gives scale 2.
        val scaledDensity = remember(density, scale) {
            appDesignDensity(density, scale)
        }
        CompositionLocalProvider(LocalDensity provides scaledDensity) {
            content()
        }
    }
}
