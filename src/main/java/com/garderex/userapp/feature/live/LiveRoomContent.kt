/*
 * Supplies private composable slot contents for the live room: an empty status slot and two 重新加载
 * labels in the same amber color, one also styled as hint text.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Renders nothing and ignores its String argument.
 */
private val LiveRoomStatusContent: @Composable BoxScope.(String) -> Unit = { }

private val LiveRoomReloadHintLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载", color = Color(0xFF8A6500), style = AppTypography.hint)
}

private val LiveRoomRetryActionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载", color = Color(0xFF8A6500))
}
