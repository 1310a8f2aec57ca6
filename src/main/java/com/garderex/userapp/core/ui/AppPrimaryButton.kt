/*
 * Primary action button with an optional leading icon before its label, drawn with the form
 * button tokens: actionGold while enabled, the disabled grey otherwise.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.garderex.userapp.core.ui.theme.AppFormStyles
import com.garderex.userapp.core.ui.theme.AppSpacing

@Composable
fun AppPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    testTag: String? = null,
    textTestTag: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .heightIn(min = AppFormStyles.buttonMinHeight)
            .clip(AppFormStyles.buttonShape)
            .background(if (enabled) AppFormStyles.primaryBackground else AppFormStyles.disabledBackground)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = AppFormStyles.buttonHorizontalPadding, vertical = AppFormStyles.buttonVerticalPadding),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.invoke()
        Text(
            text = text,
            style = AppFormStyles.buttonText,
            color = AppFormStyles.buttonContent,
            maxLines = 1,
            modifier = if (textTestTag != null) Modifier.testTag(textTestTag) else Modifier,
        )
    }
}
