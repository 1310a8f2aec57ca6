/*
 * The app's UI root: the navigation graph, with SharedModule provided by the platform entry.
 */
package com.garderex.userapp

import androidx.compose.runtime.Composable
import com.garderex.userapp.ui.navigation.AppNavGraph

@Composable
fun AppRoot() {
    AppNavGraph()
}
