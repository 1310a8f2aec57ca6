/*
 * Holds a RowScope label lambda and a lambda that always draws the FILTER glyph in a tint the
 * caller passes in.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val retryText: @Composable RowScope.() -> Unit = { Text("重试") }

internal val sortIconTint: @Composable (Color) -> Unit = { tint ->
    SortIcon(SortGlyph.FILTER, tint)
}
