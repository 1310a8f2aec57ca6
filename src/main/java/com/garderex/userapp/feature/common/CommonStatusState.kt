/*
 * Wraps CommonStatusContent as a feature-level error view, passing the message, title, retry
 * action and status type straight through.
 */
package com.garderex.userapp.feature.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType

/**
 * When no type is given, it is inferred from the title (empty if null) and the message.
 */
@Composable
fun CommonErrorState(
    message: String,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    type: CommonStatusType? = inferCommonStatusType(title.orEmpty(), message)
) {
    CommonStatusContent(
        type = type ?: inferCommonStatusType(title.orEmpty(), message),
        onAction = onRetry,
        modifier = modifier,
        title = title,
        description = message
    )
}
