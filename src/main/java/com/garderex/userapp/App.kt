/*
 * Root composable that wraps AppRoot in ShuibeiTheme, so all screens share it.
 */
package com.garderex.userapp

import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.ShuibeiTheme

@Composable
fun App() {
    ShuibeiTheme {
        AppRoot()
    }
}
