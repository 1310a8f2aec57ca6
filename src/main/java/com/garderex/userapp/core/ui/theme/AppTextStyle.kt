/*
 * Older name for the body text style.
 */
package com.garderex.userapp.core.ui.theme

object AppTextStyle {
    val Body = AppTypography.body
}
