/*
 * Keeps a single retry-label lambda in an object, so each retry button shares one created
 * instance.
 */
package com.garderex.userapp.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the retry button.
internal object ComposableSingletonsLiveRoomScreen {
    internal val retryButtonContent: @Composable RowScope.() -> Unit =
        {
            Text("重试")
        }
}
