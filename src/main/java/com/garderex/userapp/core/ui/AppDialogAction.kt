/*
 * Holds a dialog button's label, click callback and enabled flag.
 */
package com.garderex.userapp.core.ui

data class AppDialogAction(
    val text: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
