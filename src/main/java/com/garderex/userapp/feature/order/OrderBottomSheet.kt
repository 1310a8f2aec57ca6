/*
 * Shows a bottom sheet: a full-screen scrim that calls onDismiss when tapped, with a content
 * column pinned to the bottom edge above it. A local show flag, set by a launched effect after a
 * 16 ms delay, keeps the sheet out of the first composition. Both layers use a ripple-free
 * clickable helper.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import kotlinx.coroutines.delay

private val Scrim = Color(0x80000000)

/**
 * 底部弹层：整屏遮罩 + 底部内容面板。
 * 首帧之后才显示（延迟约一帧）。
 */
@Composable
fun OrderBottomSheet(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Starts false each time the sheet enters composition, so nothing is drawn until the effect
    // below flips it.
    var show by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition; recomposition does not restart
    // the wait.
    LaunchedEffect(Unit) {
        delay(16)
        show = true
    }
    // The early return emits nothing, so neither the scrim nor the panel can take taps during the
    // wait.
    if (!show) return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(1f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Scrim)
                .noRippleClickable(onDismiss),
        )
        // The empty click handler consumes taps on the panel so they never fall through to the
        // scrim and dismiss the sheet.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(AppShapes.bottomSheet)
                .background(AppColors.surface)
                .navigationBarsPadding()
                .noRippleClickable {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // Remembered so the source survives recomposition; passing a null indication is what removes
    // the ripple.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
