/*
 * Holds the group-creation screen's fixed content blocks as shared instances built once and
 * reused: a bold page title, a hint-colored cancel label and an empty block.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.garderex.userapp.core.ui.theme.AppTypography

internal object `ComposableSingletons$CreateGroupScreenKt` {
    val `lambda$1441398403`: @Composable () -> Unit = {
        Text(
            text = "设置群头像",
            color = CreateTextDark,
            style = AppTypography.pageTitle,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * The RowScope receiver means this label can fill only a slot that supplies a row scope.
     */
    val `lambda$527316734`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = CreateHint
        )
    }
    /**
     * Draws nothing when invoked.
     */
    val `lambda$1302102655`: @Composable () -> Unit = { }
}
