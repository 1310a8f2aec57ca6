/*
 * Draws the bottom footer of the bank card management screen, which holds one pill-shaped button
 * labelled for adding a card. The outer box fixes the footer's height and insets, and the inner
 * box fills whatever area is left. The `filled` flag chooses between two footer layouts. The
 * `enabled` flag sets the button colour and is also passed to the click modifier along with the
 * callback.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography

private val BankCardGold = AppColors.actionGold

@Composable
private fun BankCardManageBottomButton(filled: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The `filled` flag sets all four dimensions at once: the filled layout removes the top inset,
    // widens the side insets from 8 to 16 dp and raises the bottom inset from 16 to 24 dp.
    val footerHeight = if (filled) BankCardManageLayout.filledFooterHeight else BankCardManageLayout.footerHeight
    val horizontalPadding = if (filled) 16.dp else 8.dp
    val topPadding = if (filled) 0.dp else 12.dp
    val bottomPadding = if (filled) 24.dp else 16.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(footerHeight)
            .padding(start = horizontalPadding, top = topPadding, end = horizontalPadding, bottom = bottomPadding)
            .testTag("bank-card-footer"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The button height is the footer height minus the vertical padding, so the filled layout
        // gives filledFooterHeight minus 24 dp. It is gold when enabled and light grey when not.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(AppShapes.pill)
                .background(if (enabled) BankCardGold else Color(0xFFE5E5E5))
                .cardNoRippleClickable(enabled, onClick)
                .testTag("settings_card_submit"),
            contentAlignment = Alignment.Center,
        ) {
            Text("新增卡片", color = AppColors.textPrimary, style = AppTypography.button, fontWeight = FontWeight.Bold)
        }
    }
}
