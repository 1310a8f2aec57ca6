/*
 * Holds the group approval screen's fixed content blocks as single shared instances: a lazy-list
 * item heading the pending section, and two row labels for more pending and more processed
 * applications.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

internal object `ComposableSingletons$GroupApprovalScreenKt` {
    /**
     * The spacer is emitted inside the same item as the heading, so the gap stays attached to the
     * label.
     */
    val `lambda$1791055458`: @Composable LazyItemScope.() -> Unit = {
        ApprovalSectionLabel(
            "待审核",
            ApprovalTextHint
        )
        Spacer(Modifier.height(AppSpacing.small))
    }
    val `lambda$1866043606`: @Composable RowScope.() -> Unit = {
        Text(
            text = "更多待审核申请",
            style = AppTypography.body
        )
    }
    /**
     * Same body style as the pending label.
     */
    val `lambda$1229488984`: @Composable RowScope.() -> Unit = {
        Text(
            text = "更多已处理申请",
            style = AppTypography.body
        )
    }
}
