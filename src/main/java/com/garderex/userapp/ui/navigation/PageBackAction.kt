/*
 * Builds a back callback that fires only while its own destination is on top of the stack.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun rememberNavBackAction(
    navController: NavHostController,
    onBack: () -> Unit,
): () -> Unit {
    // 只允许当前 entry 触发回退。
    val entry = LocalLifecycleOwner.current as NavBackStackEntry
    // Keeps the newest onBack without rebuilding the remembered lambda.
    val latestOnBack = rememberUpdatedState(onBack)
    return remember(navController, entry) {
        {
            // Once another entry is on top, for example after a rapid second tap, the call does
            // nothing.
            if (navController.currentBackStackEntry == entry) {
                latestOnBack.value()
            }
        }
    }
}
