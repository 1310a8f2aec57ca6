package com.garderex.userapp.core.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garderex.userapp.core.ui.theme.AppTypography

// Button content for re-opening the privacy policy and agreeing.
internal val reviewAndAgreeButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u91cd\u65b0\u67e5\u770b\u5e76\u540c\u610f",
        letterSpacing = AppTypography.letterSpacing,
    )
}
