/*
 * Supplies a shared Box-scoped composable that draws a settings sub-screen title in bold dark
 * page-title text.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * The caller passes the title string as the lambda argument, so one instance serves every
 * sub-screen.
 */
private val settingsTitleContent: @Composable BoxScope.(String) -> Unit = { title ->
    Text(
        text = title,
        color = TextDark,
        fontWeight = FontWeight.Bold,
        style = AppTypography.pageTitle,
    )
}
