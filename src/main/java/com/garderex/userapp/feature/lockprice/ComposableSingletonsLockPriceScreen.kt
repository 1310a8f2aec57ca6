/*
 * Holds fixed composable lambdas for the lock price screen: a list header, loading and empty-state
 * items, a spacer, and label, hint and button texts. Each is a val on one object, so every use
 * shares the same instance, and none reads state beyond theme values and constant strings.
 */
package com.garderex.userapp.feature.lockprice

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garderex.userapp.core.ui.theme.AppSpacing

/** Stateless composable lambdas shared by the lock price screen. */
internal object `ComposableSingletons$LockPriceScreenKt` {

    // List header
    val `lambda$62871475`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "我的锁价单",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(AppSpacing.small))
    }

    // Loading indicator item
    val `lambda$-939118767`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = AppSpacing.section),
            contentAlignment = Alignment.Center,
        ) {
            // The full-width box with section padding gives the spinner the same footprint as the
            // empty-state item.
            CircularProgressIndicator()
        }
    }

    /**
     * The RowScope receiver fits a button content slot; the text reads "retry".
     */
    val `lambda$1234608658`: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }

    // Empty list item
    val `lambda$378623961`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = AppSpacing.section),
            contentAlignment = Alignment.Center,
        ) {
            // onSurfaceVariant mutes the "no lock price orders yet" message.
            Text(
                text = "暂无锁价单",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    /**
     * Draws nothing; it only adds AppSpacing.large of height as its own item.
     */
    val `lambda$475777682`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(AppSpacing.large))
    }

    /**
     * Has no receiver, unlike the others; the label reads "lock weight (g)".
     */
    val `lambda$-1544652668`: @Composable () -> Unit = {
        Text(text = "锁价克重（g）")
    }

    /**
     * The sample value 10.50 shows two decimal places.
     */
    val `lambda$1865578821`: @Composable () -> Unit = {
        Text(text = "如：10.50")
    }

    /**
     * The button text reads "cancel lock price order".
     */
    val `lambda$-1697113407`: @Composable RowScope.() -> Unit = {
        Text(text = "取消锁价单")
    }
}
