/*
 * On Android, platform back handling goes to the AndroidX activity BackHandler.
 */
package com.garderex.userapp.core.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}
