/*
 * Builds parts of a bank card add form in Compose: a "设为默认" row holding a custom compact switch,
 * and a labeled text input row. Both wrap their content in BankCardAddRow. The switch keeps no
 * state of its own: it draws the caller's checked value and reports taps through onCheckedChange.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes

/**
 * One gold shade used for both the switch's checked track and its ripple.
 */
private val BankCardGold = AppColors.actionGold

@Composable
private fun BankCardDefaultRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    BankCardAddRow(label = "设为默认", false) {
        // Filling the width and aligning to CenterEnd pushes the switch to the trailing edge of
        // the row.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            BankCardCompactSwitch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}

@Composable
private fun BankCardCompactSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Remembered so the same source serves toggleable across recompositions and drives its ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val trackColor by animateColorAsState(
        targetValue = if (checked) BankCardGold else Color(0xFFD7D7D7),
        label = "bank-card-default-track",
    )
    // The track is 38dp wide and the thumb 16dp, so 2dp leaves a 2dp gap on the left, and 20dp
    // puts the thumb's right edge at 36dp, leaving 2dp on the right.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 20.dp else 2.dp,
        label = "bank-card-default-thumb",
    )

    // The outer 44x32 box is the touch area. toggleable passes the inverted value to
    // onCheckedChange, so the switch only moves once the caller changes checked.
    Box(
        modifier = Modifier
            .size(width = 44.dp, height = 32.dp)
            .clip(AppShapes.pill)
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = ripple(bounded = true, radius = 12.dp, color = BankCardGold),
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(width = 38.dp, height = 20.dp)
                .clip(AppShapes.pill)
                .background(trackColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // A y offset of 2dp centers the 16dp thumb in the 20dp track (2 + 16 + 2).
            Box(
                modifier = Modifier
                    .offset(x = thumbOffset, y = 2.dp)
                    .size(16.dp)
                    .clip(AppShapes.circle)
                    .background(AppColors.surface),
            )
        }
    }
}

@Composable
private fun BankCardAddInputRow(
    label: String,
    value: String,
    placeholder: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    // Forwards every parameter to the row content; keyboardType defaults to plain text.
    BankCardAddRow(label = label, true) {
        BankCardAddInputRowContent(
            tag = tag,
            keyboardType = keyboardType,
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
        )
    }
}
