/*
 * Supplies a keyed GroupBuyV1ViewModel to composables and draws a row of pill-shaped segment tabs.
 * rememberGroupBuyViewModel picks the surrounding store owner or a local fallback and builds the
 * view model through a factory fed by LocalSharedModule. GroupBuySegments draws one tab per
 * GroupBuyV1Segment entry and reports taps through onSelect; the caller holds the selected segment
 * and passes it back in as current.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garderex.userapp.core.di.LocalSharedModule

@Composable
fun rememberGroupBuyViewModel(key: String): GroupBuyV1ViewModel {
    // The module is captured by the initializer, which runs only when the owner's store has no
    // view model under this key yet, so a later module change does not replace an existing
    // instance.
    val module = LocalSharedModule.current
    val current = LocalViewModelStoreOwner.current
    // Without a surrounding owner, a local store is kept for this composition.
    val owner = current ?: remember {
        object : ViewModelStoreOwner {
            override val viewModelStore: ViewModelStore = ViewModelStore()
        }
    }
    // Keyed on owner, so disposal runs when this composition leaves or the owner changes, and
    // clearing the local store releases its view models.
    DisposableEffect(owner) {
        onDispose {
            // Only the locally created store is cleared; a provided owner manages its own.
            if (current == null) {
                owner.viewModelStore.clear()
            }
        }
    }
    // The same key in the same owner returns the same instance; distinct keys give separate
    // instances.
    return viewModel(
        viewModelStoreOwner = owner,
        key = key,
        factory = viewModelFactory {
            initializer { createGroupBuyV1ViewModel(module) }
        },
    )
}

@Composable
private fun GroupBuySegments(
    current: GroupBuyV1Segment,
    onSelect: (GroupBuyV1Segment) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(StandardHorizontalMargin, AppSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // Entry order sets tab order, and weight(1f) splits the row evenly, so three segments each
        // get a third of the width after spacing.
        GroupBuyV1Segment.entries.forEach { segment ->
            val selected = segment == current
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .background(if (selected) Brush.linearGradient(listOf(Brand, BrandHot)) else Brush.linearGradient(listOf(Color.White, Color.White)))
                    .then(if (selected) Modifier else Modifier.border(1.dp, MainText.copy(alpha = 0.08f), CircleShape))
                    .semantics { this.selected = selected }
                    .widthIn(min = 44.dp)
                    .clickable(role = Role.Tab) { onSelect(segment) }
                    .padding(vertical = AppSpacing.md),
                contentAlignment = Alignment.Center,
            ) {
                Text(segment.segmentLabel(), style = MaterialTheme.typography.titleSmall, color = if (selected) Color.White else MainText)
            }
        }
    }
}
