/*
 * Formats counts into short strings and supplies small composables for the personal screen: a
 * medal detail dialog and a click modifier with no ripple.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garderex.userapp.core.ui.AppAlertDialog
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Medal

@Composable
private fun PersonalMedalDialog(
    medal: Medal,
    onDismiss: () -> Unit
) {
    // The confirm button and a dismiss request both call the same onDismiss, so the caller hides
    // the dialog in one place.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(medal.title, style = AppTypography.body) },
        text = { Text(medal.content, style = AppTypography.body) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("確定") } },
        shape = AppShapes.largeCard,
        containerColor = Color.White
    )
}

// Counts of ten thousand or more are shown in units of 万 with one decimal.
fun formatCreatorSocialCount(value: Int): String {
    // Integer division truncates rather than rounds: 123456 gives 12.3万, and 19999 gives 1.9万.
    return if (value >= 10_000) "${value / 10_000}.${(value % 10_000) / 1_000}万" else value.toString()
}

private fun formatLikeCount(value: Long): String {
    return when {
        // The same truncation applies here: 12345 gives 1.2w, and 1599 falls to the next branch
        // and gives 1.5k.
        value >= 10_000 -> "${value / 10_000}.${(value % 10_000) / 1_000}w"
        value >= 1_000 -> "${value / 1_000}.${(value % 1_000) / 100}k"
        else -> value.toString()
    }
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // remember keeps one interaction source across recompositions, and indication null removes the
    // ripple while clicks still register.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
