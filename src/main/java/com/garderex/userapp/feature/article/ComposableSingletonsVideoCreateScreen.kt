/*
 * Holds the video publish screen's top bar back-icon content as one stored lambda that every
 * caller shares.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Shared composable lambdas for the video publish screen: the top bar back icon. */
object `ComposableSingletons$VideoCreateScreenKt` {
  internal val `lambda$1763190669`: @Composable() (BoxScope.() -> Unit) = { PublishBackIcon() }
}
