package com.garderex.userapp.core.ui.theme

/**
 * Alpha factors between 0 and 1, where lower values are more transparent. Disabled actions, carts,
 * options and payment methods each have their own level.
 */
object AppOpacity {
    const val enabled = 1f
    const val disabledAction = 0.45f
    const val disabledCart = 0.35f
    const val disabledOption = 0.5f
    const val pressedAction = 0.8f
    const val scrim = 0.5f
    const val scrimStrong = 0.55f
    const val imageOverlay = 0.55f
    const val shadowSoft = 0.05f
    const val shadowMedium = 0.08f
    const val shadowFaint = 0.04f
    const val unselectedCategory = 0.45f
    const val disabledPaymentMethod = 0.6f
}
