/*
 * Defines a private row-scoped composable that shows the fixed label 重试 in one Text.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val RetryActionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重试")
}
