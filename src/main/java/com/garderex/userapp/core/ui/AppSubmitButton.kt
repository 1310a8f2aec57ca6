/*
 * Renders a full-width form button whose background, border and click handling depend on its
 * enabled, loading and secondary flags, plus a row that lays out one or two such buttons. The
 * String overload wraps its text in an AnnotatedString and forwards every argument to the
 * AnnotatedString overload, which does all the work. While loading, the button shows a progress
 * indicator in place of the text, and the indicator carries the button text as its content
 * description. AppSubmitActions passes each AppSubmitAction's fields through, marks the optional
 * action as secondary and places it first.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppFormStyles
import com.garderex.userapp.core.ui.theme.AppSizes

/**
 * Text submit button.
 *
 * Use [onDisabledClick] when a click on a disabled or loading button must still be handled.
 * Leave it null to make the button unclickable while disabled or loading.
 */
@Composable
fun AppSubmitButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    secondary: Boolean = false,
    textStyle: TextStyle = AppFormStyles.buttonText,
    maxLines: Int = Int.MAX_VALUE,
    onDisabledClick: (() -> Unit)? = null,
) = AppSubmitButton(
    text = AnnotatedString(text),
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    loading = loading,
    secondary = secondary,
    textStyle = textStyle,
    maxLines = maxLines,
    onDisabledClick = onDisabledClick,
)

/**
 * Holds all rendering logic. A button counts as active only when enabled is true and loading is
 * false, and that one condition drives the click routing, the clickable flag and the primary
 * background.
 */
@Composable
fun AppSubmitButton(
    text: androidx.compose.ui.text.AnnotatedString,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    secondary: Boolean = false,
    textStyle: TextStyle = AppFormStyles.buttonText,
    maxLines: Int = Int.MAX_VALUE,
    onDisabledClick: (() -> Unit)? = null,
) {
    // Keyed on all four inputs, so the lambda handed to clickable is rebuilt whenever the active
    // state or either callback changes, instead of invoking an outdated callback.
    val clickAction: () -> Unit = remember(enabled, loading, onClick, onDisabledClick) {
        {
            if (enabled && !loading) {
                onClick()
            } else {
                // Reached only for an inactive button. When onDisabledClick is null nothing
                // happens here, and clickEnabled below already stops the click in that case.
                onDisabledClick?.invoke()
            }
        }
    }
    // The click stays enabled when the button is active or when onDisabledClick exists. For
    // example, enabled=false, loading=false and onDisabledClick=null give false, so there is no
    // click and no ripple.
    val clickEnabled = (enabled && !loading) || onDisabledClick != null

    // Modifier order matters here. Clip precedes background and clickable, so both are bounded by
    // the button shape. Padding follows clickable, so the padded area still responds to taps.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = AppFormStyles.buttonMinHeight)
            .clip(AppFormStyles.buttonShape)
            .background(
                when {
                    // The secondary check comes first, so a secondary button keeps the secondary
                    // background even when it is disabled or loading. Only primary buttons switch
                    // to the disabled colour.
                    secondary -> AppFormStyles.secondaryBackground
                    enabled && !loading -> AppFormStyles.primaryBackground
                    else -> AppFormStyles.disabledBackground
                }
            )
            .then(
                if (secondary) {
                    // The border uses the same shape as clip, so the outline follows the clipped
                    // corners.
                    Modifier.border(
                        width = AppBorders.standard,
                        color = AppFormStyles.buttonBorder,
                        shape = AppFormStyles.buttonShape,
                    )
                } else {
                    Modifier
                }
            )
            .clickable(
                enabled = clickEnabled,
                role = Role.Button,
                onClick = clickAction,
            )
            .padding(
                horizontal = AppFormStyles.buttonHorizontalPadding,
                vertical = AppFormStyles.buttonVerticalPadding,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // Remembered per text, this semantics block lets accessibility services announce the
            // button label while the label itself is replaced by the spinner.
            val loadingDescription: SemanticsPropertyReceiver.() -> Unit = remember(text) {
                {
                    contentDescription = text.text
                }
            }
            CircularProgressIndicator(
                modifier = Modifier
                    .size(AppSizes.progressMedium)
                    .semantics(properties = loadingDescription),
                color = AppFormStyles.buttonContent,
                strokeWidth = AppBorders.progress,
            )
        } else {
            // Because maxLines defaults to Int.MAX_VALUE, the label wraps freely unless the caller
            // limits it.
            Text(
                text = text,
                color = AppFormStyles.buttonContent,
                textAlign = TextAlign.Center,
                maxLines = maxLines,
                style = textStyle,
            )
        }
    }
}

/**
 * Horizontal action row with an optional secondary action placed before the primary one.
 *
 * Both buttons fill the row's intrinsic height. With [AppSubmitLayout.PrimaryEmphasis] and a
 * secondary action present, the primary action gets twice the width of the secondary one.
 */
@Composable
fun AppSubmitActions(
    primary: AppSubmitAction,
    modifier: Modifier = Modifier,
    secondary: AppSubmitAction? = null,
    layout: AppSubmitLayout? = AppSubmitLayout.Equal,
) {
    // IntrinsicSize.Min sets the row height from the buttons' minimum intrinsic heights, and each
    // button's fillMaxHeight stretches to it. As a result, a wrapped label in one button does not
    // leave the other button shorter.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(AppFormStyles.buttonGap),
        verticalAlignment = Alignment.Top,
    ) {
        // No onDisabledClick is passed, so the secondary button cannot be clicked while disabled
        // or loading.
        secondary?.let { action ->
            AppSubmitButton(
                text = action.text,
                onClick = action.onClick,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(action.modifier),
                enabled = action.enabled,
                loading = action.loading,
                secondary = true,
                textStyle = action.textStyle,
                maxLines = action.maxLines,
            )
        }
        // The weight is 2 only when a secondary action exists and layout is PrimaryEmphasis, so
        // the primary gets two thirds of the width left after the gap. A null or Equal layout
        // gives weight 1, which splits the width evenly.
        AppSubmitButton(
            text = primary.text,
            onClick = primary.onClick,
            modifier = Modifier
                .weight(
                    if (secondary != null && layout == AppSubmitLayout.PrimaryEmphasis) 2.0f else 1.0f,
                )
                .fillMaxHeight()
                .then(primary.modifier),
            enabled = primary.enabled,
            loading = primary.loading,
            textStyle = primary.textStyle,
            maxLines = primary.maxLines,
        )
    }
}
