/*
 * Holds one shared composable lambda for the retry label, so every use reuses the same instance.
 */
package com.garderex.userapp.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the retry button.
internal object ComposableSingletonsHlsFallbackPlayer {
    internal val retryButtonContent: @Composable RowScope.() -> Unit =
        {
            Text("重试")
        }
}
