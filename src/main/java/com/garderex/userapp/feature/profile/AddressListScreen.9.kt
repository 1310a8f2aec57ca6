/*
 * Builds the pieces of an address form: a thin divider, a card that toggles the default-address
 * flag with a hand-drawn animated switch, and a full-width save button. The card keeps no state of
 * its own. The caller passes `checked` and receives `onToggle`, so the switch only moves once the
 * caller feeds back a flipped value. Test tags on the card, switch and button let UI tests find
 * them.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val CardBg = AppColors.surface
private val Gold = AppColors.actionGold
/**
 * Being internal rather than private, this color can also be read by other files in the same
 * module.
 */
internal val TextDark = AppColors.textPrimary
private val DividerColor = AppColors.divider
/**
 * Track color of the unchecked switch; the other colors come from the theme.
 */
private val SwitchOff = Color(0xFFE5E5E5)

@Composable
private fun AddressDivider() {
    Box(
        modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(DividerColor),
    )
}

@Composable
private fun AddressDefaultCard(
    checked: Boolean,
    onToggle: () -> Unit,
) {
    // Remembered so the same source survives recomposition; with `indication = null` a tap shows
    // no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The whole row is the toggle target, and `Role.Switch` makes accessibility services report it
    // as a switch. The lambda ignores the new value and just calls `onToggle`. It is remembered
    // per `onToggle`, so it is rebuilt only when the callback changes.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = AddressFormLayout.defaultCardHeight)
                .testTag("address_default_card")
                .clip(AppShapes.card)
                .background(CardBg)
                .toggleable(
                    value = checked,
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Switch,
                    onValueChange = remember(onToggle) { { _ -> onToggle() } },
                ).padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "设为默认",
            modifier = Modifier.weight(1f),
            style = AppTypography.body,
            color = TextDark,
        )
        // The switch itself has no click handling; taps on it fall through to the row's
        // toggleable.
        AddressSwitch(checked = checked)
    }
}

@Composable
private fun AddressSwitch(checked: Boolean) {
    // Both values animate whenever `checked` changes, so the color and the thumb slide together.
    val trackColor by animateColorAsState(if (checked) Gold else SwitchOff)
    // With a 40dp track and an 18dp thumb, offset 2 leaves a 2dp gap on the left, and offset 20
    // ends the thumb at 38, leaving 2dp on the right. Vertically, 2 + 18 + 2 = 22 fills the track
    // height.
    val thumbOffset by animateDpAsState(if (checked) 20.dp else 2.dp)
    Box(
        modifier =
            Modifier
                .size(width = 40.dp, height = 22.dp)
                .testTag("address_default_switch")
                .clip(AppShapes.largeCard)
                .background(trackColor),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier =
                Modifier
                    .offset(x = thumbOffset, y = 2.dp)
                    .size(18.dp)
                    .clip(AppShapes.card)
                    .background(AppColors.surface),
        )
    }
}

@Composable
private fun AddressSaveFooter(onSave: () -> Unit) {
    AppSubmitButton(
        text = "立即保存",
        onClick = onSave,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = AppSpacing.large,
                    top = AppSpacing.small,
                    end = AppSpacing.large,
                    bottom = AppSpacing.large,
                ).testTag("address_save"),
    )
}
