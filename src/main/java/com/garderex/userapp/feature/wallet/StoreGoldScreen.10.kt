/*
 * Builds a private Compose input row for the store-gold wallet screen: a one-line label on the
 * left and a right-aligned single-line text field on the right. When the field has focus and the
 * software keyboard is showing, the row scrolls itself into view. The field is fully controlled:
 * the caller supplies the text and gets every edit back through onChange. The only state held here
 * is whether the field has focus.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Used below as the colour of the text field's cursor.
 */
private val StoreGoldAccent = AppColors.actionGold
/**
 * Used below as the row's border colour.
 */
private val StoreGoldUploadBg = AppColors.surfaceMuted

/**
 * Nothing is stored for the text itself, so the caller must feed each onChange value back in as
 * value or typing will appear to do nothing.
 */
@Composable
private fun NonLogisticsInputRow(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    testTag: String,
    onChange: (String) -> Unit,
) {
    // Remembered so one requester survives recomposition, and attached to the whole Row so the
    // full padded row is revealed, not just the text.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    var isFocused by remember { mutableStateOf(false) }
    // Reported in pixels and read again on each recomposition; it is 0 while the keyboard is
    // hidden and changes as the keyboard slides in.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Keep the focused field visible once the keyboard is shown
    LaunchedEffect(isFocused, imeBottom) {
        // Both keys relaunch the effect, cancelling the previous run. Focus alone is not enough,
        // because before the keyboard appears there is nothing covering the field, so the scroll
        // waits until imeBottom is above 0.
        if (isFocused && imeBottom > 0) {
            bringIntoViewRequester.bringIntoView()
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.FieldHeight)
            .clip(AppShapes.input)
            .background(AppColors.surface)
            .border(AppBorders.standard, StoreGoldUploadBg, AppShapes.input)
            .bringIntoViewRequester(bringIntoViewRequester)
            .padding(horizontal = AppSpacing.large)
            .testTag(testTag),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = AppTypography.body,
            color = WTextDark,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // The weight lets this Box take the width the label leaves over, so the label keeps its
        // natural width.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(start = AppSpacing.small),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The hint is drawn beneath the text field inside the same Box and appears only while
            // value is empty; for example, typing "5" hides it.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    style = AppTypography.body,
                    color = WTextHint,
                    maxLines = 1,
                )
            }
            // keyboardType only chooses which soft keyboard is shown and does not filter input, so
            // any text still reaches onChange unchanged.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { isFocused = it.isFocused },
                textStyle = AppTypography.body.copy(color = WTextDark, textAlign = TextAlign.End),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = true,
                cursorBrush = SolidColor(StoreGoldAccent),
            )
        }
    }
}
