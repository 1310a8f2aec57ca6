/*
 * Computes a bottom spacing in Dp on Android from the largest of the root view's navigation-bar,
 * system-gesture and mandatory-gesture bottom insets and the platform navigation bar height
 * dimension, falling back to a fixed 25 dp when every source is zero.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

@Composable
fun messageLogisticsBottomBarHeight(): Dp {
    val view = LocalView.current
    val density = LocalDensity.current
    // May be null, for example before the view is attached, and then each inset below reads as 0.
    val insets = ViewCompat.getRootWindowInsets(view)

    // getIdentifier returns 0 when the platform defines no such dimen, so that case yields 0 px
    // and no resource read is tried.
    val resourceBottomInset = view.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        .takeIf { it != 0 }
        ?.let { resourceId -> view.resources.getDimensionPixelSize(resourceId) }
        ?: 0
    val navigationBottomInset = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
    val systemGesturesBottomInset = insets?.getInsets(WindowInsetsCompat.Type.systemGestures())?.bottom ?: 0
    val mandatoryGesturesBottomInset = insets?.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())?.bottom ?: 0
    val bottomInsetPx = maxOf(
        navigationBottomInset,
        systemGesturesBottomInset,
        mandatoryGesturesBottomInset,
        resourceBottomInset,
    )

    return if (bottomInsetPx > 0) {
        with(density) { bottomInsetPx.toDp() }
    } else {
        25.0.dp
    }
}
