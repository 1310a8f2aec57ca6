/*
 * Holds the article publish screen's top bar back-icon content as one stored lambda that every
 * caller shares.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Shared composable lambdas for the article publish screen: the top bar back icon. */
object `ComposableSingletons$ArticleCreateScreenKt` {
  internal val `lambda$248716968`: @Composable() (BoxScope.() -> Unit) = { PublishBackIcon() }
}
