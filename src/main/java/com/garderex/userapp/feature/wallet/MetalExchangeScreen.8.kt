/*
 * Draws a titled remark entry for the metal exchange screen. SectionTitle supplies the bold
 * heading, and RemarkSection stacks it above a rounded card in which a hint text sits under a
 * single-line BasicTextField. The text is hoisted, so the caller owns the value and receives every
 * edit.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * The field shows only the value passed in, so the caller must feed each onValueChange result back
 * as value, or typed text never appears.
 */
@Composable
private fun RemarkSection(value: String, onValueChange: (String) -> Unit) {
    // The test tags on this column and on the input let UI tests find the section and the field.
    Column(modifier = Modifier.fillMaxWidth().testTag("metal_exchange_remark_section"), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        SectionTitle("备注")
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(AppShapes.card).background(WCardBg).padding(AppSpacing.medium),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Placeholder drawn beneath the field while the remark is empty
            if (value.isEmpty()) {
                Text(
                    "请输入备注（如特殊需求、收货说明等）",
                    color = WTextHint,
                    lineHeight = AppTypography.hint.lineHeight,
                    style = AppTypography.hint,
                )
            }
            // Declared after the hint, so it draws on top. Both children are start-aligned by the
            // Box, which puts the cursor over the hint's first character; the 48dp minimum keeps
            // the card tappable while it is empty.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().testTag("metal_exchange_remark_input"),
                textStyle = AppTypography.body.copy(color = WTextDark),
                singleLine = true,
                cursorBrush = SolidColor(WGold),
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The 17dp minimum keeps title rows the same height even if the text style measures shorter.
    Box(modifier = Modifier.fillMaxWidth().heightIn(min = 17.dp), contentAlignment = Alignment.CenterStart) {
        Text(text, style = AppTypography.sectionTitle, color = WTextDark, fontWeight = FontWeight.Bold)
    }
}
