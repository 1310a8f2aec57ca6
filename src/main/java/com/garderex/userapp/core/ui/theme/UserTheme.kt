/*
 * Theme entry point of the user app: its colours are the AppColors palette.
 */
package com.garderex.userapp.core.ui.theme

object UserTheme {
    val colors = AppColors
}
