/*
 * Draws a two-option selector that switches password editing between the login password and the
 * pay password. PasswordTabs keeps no state of its own: it highlights whichever tab matches the
 * selected value passed in and reports taps through onSelect. The caller must therefore store the
 * new selection and recompose with it, or the highlight will not move. Each PasswordTabItem draws
 * its label and indicator from its active flag alone.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * File-level colour aliases shared by both tab composables; CardBg is fixed white, while the
 * others come from the AppColors theme.
 */
private val CardBg = Color.White
private val TextDark = AppColors.textPrimary
private val TextHint = AppColors.textHint
private val Gold = AppColors.actionGold

@Composable
private fun PasswordTabs(selected: PasswordEditTab, onSelect: (PasswordEditTab) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(CardBg)
            .padding(vertical = AppSpacing.small)
    ) {
        // Both items get weight(1f), so they split the row width equally; a 360dp row gives each
        // tab 180dp.
        PasswordTabItem(
            text = "登录密码",
            active = selected == PasswordEditTab.LOGIN,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(PasswordEditTab.LOGIN) }
        )
        PasswordTabItem(
            text = "支付密码",
            active = selected == PasswordEditTab.PAY,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(PasswordEditTab.PAY) }
        )
    }
}

@Composable
private fun PasswordTabItem(text: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The whole column, label and indicator together, is the tap target, and heightIn keeps it at
    // least 48dp tall.
    Column(
        modifier = modifier
            .heightIn(min = 48.dp)
            .noRippleClickable(onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The active tab is bold in the dark colour, and the inactive tab uses normal weight in
        // the hint colour.
        Text(
            text = text,
            color = if (active) TextDark else TextHint,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            style = AppTypography.sectionTitle
        )
        // The indicator below is always laid out, just transparent when inactive, so both labels
        // sit at the same height and nothing shifts when the selection changes.
        Spacer(Modifier.height(AppSpacing.compact))
        // Underline indicator, only coloured for the active tab
        Box(
            Modifier
                .width(32.dp)
                .height(3.dp)
                .clip(AppShapes.tag)
                .background(if (active) Gold else Color.Transparent)
        )
    }
}
