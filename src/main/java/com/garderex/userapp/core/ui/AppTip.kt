/*
 * Shows a short message as an overlay card drawn in a Popup placed by CenteredTipPositionProvider,
 * so the tip adds no size to the caller's layout. AppTip supplies a host Box that carries the
 * caller's modifier. AppTipContent draws the card itself. The prominent flag switches the shadow,
 * the text style and the font weight together.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.zIndex
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.toSafeUserMessage

/**
 * Zero-layout tip: renders in a Popup so it does NOT affect parent layout.
 */
@Composable
fun AppTip(
    message: String,
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The popup never takes focus and ignores back presses and outside clicks, so the tip
        // stays visible until the caller removes AppTip from composition.
        Popup(
            popupPositionProvider = CenteredTipPositionProvider,
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        ) {
            // This padding keeps the card AppSpacing.large away from the point where the position
            // provider places the popup.
            AppTipContent(
                message = message,
                modifier = Modifier.padding(AppSpacing.large),
                prominent = prominent,
            )
        }
    }
}

@Composable
private fun AppTipContent(
    message: String,
    modifier: Modifier,
    prominent: Boolean,
) {
    val shape = AppShapes.card
    // The shadow comes before the clip and uses clip = false, so the clip does not cut it off. The
    // background comes after the clip so it follows the card shape. The last padding is inner
    // spacing for the text.
    Box(
        modifier = modifier
            .zIndex(100f)
            .widthIn(max = 320.dp)
            .heightIn(min = 56.dp)
            .shadow(
                elevation = if (prominent) AppElevation.floating else AppElevation.none,
                shape = shape,
                clip = false,
            )
            .clip(shape)
            .background(Color(0xE6333038))
            .padding(horizontal = AppSpacing.section, vertical = AppSpacing.large),
        contentAlignment = Alignment.Center,
    ) {
        // The message goes through toSafeUserMessage before it is shown, so raw input never
        // reaches the Text.
        Text(
            message.toSafeUserMessage(),
            style = if (prominent) AppTypography.sectionTitle else AppTypography.body,
            color = Color.White,
            fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}
