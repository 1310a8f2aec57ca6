/*
 * Shows a full-size empty-data status by passing its text to CommonStatusContent with the EMPTY
 * type.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun CommonEmptyState(
    modifier: Modifier = Modifier,
    title: String = "暂无数据",
    description: String = "",
    showDescription: Boolean = true
) {
    // fillMaxSize is chained after the caller's modifier, so it applies on top of whatever was
    // passed.
    CommonStatusContent(
        type = CommonStatusType.EMPTY,
        modifier = modifier.fillMaxSize(),
        title = title,
        description = description,
        showDescription = showDescription
    )
}
