/*
 * Z-index layers for overlays; tips at 100 draw above bottom sheets at 1.
 */
package com.garderex.userapp.core.ui

object AppOverlayLayer {
    const val BottomSheet = 1f
    const val Tip = 100f
}
