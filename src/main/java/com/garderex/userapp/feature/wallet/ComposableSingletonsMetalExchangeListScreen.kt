/*
 * Provides spacer items that pad the top and bottom of a lazy list by AppSpacing.medium. They are
 * separate vals with identical bodies, so either can change without affecting the other.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing

internal val metalExchangeListTopSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(AppSpacing.medium))
}
internal val metalExchangeListBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(AppSpacing.medium))
}
