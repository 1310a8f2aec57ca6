/*
 * On Android, chatKeyboardFocus does nothing and returns the receiver modifier unchanged.
 */
package com.garderex.userapp.feature.message

import androidx.compose.ui.Modifier

fun Modifier.chatKeyboardFocus(): Modifier = this
