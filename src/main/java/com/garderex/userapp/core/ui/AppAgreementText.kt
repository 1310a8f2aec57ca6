/*
 * Holds agreement text with an optional click action and modifier.
 */
package com.garderex.userapp.core.ui

import androidx.compose.ui.Modifier

data class AppAgreementText(
    val text: String,
    val onClick: (() -> Unit)? = null,
    val modifier: Modifier = Modifier,
)
