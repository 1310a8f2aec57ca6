/*
 * A lazy-list item whose height comes from the bottom navigation bar inset, so the last content is
 * not hidden behind that bar.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.navigationBarsPadding())
}
