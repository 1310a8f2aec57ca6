/*
 * Renders a confirmation dialog as a fixed-width card that scrolls vertically, with a button row
 * at the bottom. The card can hold an optional icon, a warning badge, a title, a message and
 * custom content, plus an optional extra action row above the buttons. AppConfirmDialog decides
 * which sections appear and how each is emphasised, then hands every button to the private
 * DialogAction. DialogAction turns its primary, outlined, enabled and loading flags into
 * background, border, alpha and content. All colours, sizes and shapes come from AppDialogStyles
 * and AppBorders, so visual changes belong there rather than in this layout code.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.DialogProperties

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppDialogStyles

/**
 * Empty title or message strings hide those sections, and a null dismissText removes the dismiss
 * button, so confirm fills the whole row by itself. onDismiss defaults to onDismissRequest, so the
 * dismiss button and a dismissal from outside call the same callback unless a caller passes a
 * separate handler.
 */
@Composable
fun AppConfirmDialog(
    title: String = "",
    message: String = "",
    confirmText: String,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    dismissText: String? = "取消",
    onDismiss: () -> Unit = onDismissRequest,
    confirmEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
    icon: Painter? = null,
    properties: DialogProperties = DialogProperties(),
    confirmLoading: Boolean = false,
    confirmModifier: Modifier = Modifier,
    dismissModifier: Modifier = Modifier,
    extraAction: AppDialogAction? = null,
    showWarning: Boolean = false,
    content: (@Composable () -> Unit)? = null
) {
    AppDialog(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        // The caller's modifier is applied before width, clip and background, so it acts on the
        // outer card. verticalScroll comes before padding, so the padding scrolls together with
        // the content and long messages scroll instead of being cut off.
        Column(
            modifier = modifier
                .width(AppDialogStyles.width)
                .clip(AppDialogStyles.shape)
                .background(AppDialogStyles.background)
                .verticalScroll(rememberScrollState())
                .padding(AppDialogStyles.contentPadding),
            verticalArrangement = Arrangement.spacedBy(AppDialogStyles.contentGap),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon and the warning badge are independent: if both are set, two badges of the
            // same container style are stacked.
            icon?.let {
                Box(
                    modifier = Modifier
                        .size(AppDialogStyles.iconContainerSize)
                        .background(
                            color = AppDialogStyles.confirmBackground,
                            shape = AppDialogStyles.iconShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = it,
                        contentDescription = null,
                        modifier = Modifier.size(AppDialogStyles.iconSize)
                    )
                }
            }
            // The warning badge draws a "!" glyph in the title style inside the same rounded
            // container used for the icon.
            if (showWarning) {
                Box(
                    modifier = Modifier
                        .size(AppDialogStyles.iconContainerSize)
                        .background(
                            color = AppDialogStyles.confirmBackground,
                            shape = AppDialogStyles.iconShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "!",
                        color = AppDialogStyles.titleColor,
                        style = AppDialogStyles.title
                    )
                }
            }
            if (title.isNotEmpty()) {
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    color = AppDialogStyles.titleColor,
                    style = AppDialogStyles.title,
                    textAlign = TextAlign.Center
                )
            }
            // Alignment depends on the icon. A plain text dialog starts its message at the leading
            // edge, while a dialog with an icon centres it under the badge.
            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    modifier = Modifier.fillMaxWidth(),
                    color = AppDialogStyles.messageColor,
                    style = AppDialogStyles.message,
                    textAlign = if (icon == null) TextAlign.Start else TextAlign.Center
                )
            }
            // Providing the message style and colour as locals lets plain Text inside custom
            // content match the message without passing them explicitly.
            content?.let {
                CompositionLocalProvider(
                    LocalTextStyle provides AppDialogStyles.message,
                    LocalContentColor provides AppDialogStyles.messageColor
                ) {
                    it()
                }
            }
            // The extra action sits on its own full-width row above the main buttons and is always
            // drawn unprimary and unoutlined.
            if (extraAction != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    DialogAction(
                        text = extraAction.text,
                        primary = false,
                        outlined = false,
                        enabled = extraAction.enabled,
                        onClick = extraAction.onClick,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // IntrinsicSize.Min combined with fillMaxHeight inside DialogAction makes both buttons
            // as tall as the taller one. For example, if the dismiss label wraps to two lines, the
            // confirm button stretches to match. weight(1f) splits the width equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(AppDialogStyles.buttonGap),
                verticalAlignment = Alignment.Top
            ) {
                // The dismiss button is outlined only when an icon is shown.
                dismissText?.let {
                    DialogAction(
                        text = it,
                        primary = false,
                        outlined = icon != null,
                        enabled = dismissEnabled,
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .then(dismissModifier)
                    )
                }
                // Loading forces enabled to false, so repeated taps while loading cannot fire
                // onConfirm again. The same flag dims the button and swaps its label for a
                // spinner.
                DialogAction(
                    text = confirmText,
                    primary = true,
                    outlined = false,
                    enabled = confirmEnabled && !confirmLoading,
                    onClick = onConfirm,
                    modifier = Modifier
                    .weight(1f)
                    .then(confirmModifier),
                    loading = confirmLoading
                )
            }
        }
    }
}

/**
 * Draws one dialog button. The caller's modifier carries the weight for its row.
 */
@Composable
private fun DialogAction(
    text: String,
    primary: Boolean,
    outlined: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    loading: Boolean = false
) {
    // primary takes precedence over outlined. For example, primary=true with outlined=true still
    // gives confirmBackground.
    val background = if (primary) AppDialogStyles.confirmBackground
    else if (outlined) AppDialogStyles.outlinedDismissBackground
    else AppDialogStyles.dismissBackground
    // For primary buttons this colour goes unused, because the border is only added to non-primary
    // buttons below.
    val borderColor = if (outlined) AppDialogStyles.outlinedDismissBorder
    else AppDialogStyles.dismissBorder
    // The order of modifiers matters. The caller's weight comes first, and clip precedes
    // background and clickable, so the fill and click feedback follow the button shape. Padding
    // comes last, so it stays inside the clickable area. A disabled button is drawn at 0.45 alpha
    // and ignores clicks.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .heightIn(min = AppDialogStyles.buttonMinHeight)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(AppDialogStyles.buttonShape)
            .background(background)
            .then(
                if (primary) Modifier
                else Modifier.border(
                    width = AppBorders.standard,
                    color = borderColor,
                    shape = AppDialogStyles.buttonShape
                )
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(
                horizontal = AppDialogStyles.buttonHorizontalPadding,
                vertical = AppDialogStyles.buttonVerticalPadding
            ),
        contentAlignment = Alignment.Center
    ) {
        // The spinner uses the confirm text colour, which suits the primary background; only the
        // confirm button ever passes loading as true.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(AppDialogStyles.loadingSize),
                color = AppDialogStyles.confirmText,
                strokeWidth = AppBorders.progress
            )
        } else {
            // The label colour follows primary alone, so outlined and plain dismiss buttons share
            // dismissText.
            Text(
                text = text,
                color = if (primary) AppDialogStyles.confirmText else AppDialogStyles.dismissText,
                style = AppDialogStyles.button,
                textAlign = TextAlign.Center
            )
        }
    }
}
