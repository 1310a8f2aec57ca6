/*
 * Draws one labelled weight-entry row for the gold screen: a bold label, a right-aligned decimal
 * text field whose placeholder shows only while it is empty, and a trailing gram unit. The row
 * keeps no text state of its own. The caller supplies value and gets every edit through onChange.
 * Focus is tracked locally and paired with the IME inset, so the row scrolls itself into view once
 * the keyboard opens.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

private val StoreGoldAccent = AppColors.actionGold
private val StoreGoldBorder = AppColors.border

/** 克重输入行 */
@Composable
private fun WeightRow(
    label: String,
    value: String,
    placeholder: String,
    testTagSuffix: String,
    onChange: (String) -> Unit,
) {
    // 重量输入行获焦时主动 bringIntoView，把输入行滚到可视区
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // The focus flag is held in remembered state so the LaunchedEffect below restarts whenever
    // focus changes.
    val isFocused = remember { mutableStateOf(false) }
    // 监听 IME 高度：键盘弹出且字段已获焦时再次 bringIntoView
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // The effect is keyed on both focus and the IME bottom inset. It reruns when the inset goes
    // from 0 to a positive pixel height after focus arrives, so the scroll happens once the
    // keyboard has taken its space, not only at the moment of focus.
    LaunchedEffect(isFocused.value, imeBottom) {
        // An inset of 0 means no keyboard is showing, so nothing is requested; losing focus also
        // skips the call.
        if (isFocused.value && imeBottom > 0) {
            bringIntoViewRequester.bringIntoView()
        }
    }

    // Modifier order matters here. Clip comes before background so the fill follows the tag shape.
    // The requester sits before the padding, so the area brought into view is the whole row
    // including its horizontal padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.fieldHeight)
            .clip(AppShapes.tag)
            .background(wCardBg)
            .border(AppBorders.standard, StoreGoldBorder, AppShapes.tag)
            // 挂载 requester，获焦时把整个输入行滚到可视区
            .bringIntoViewRequester(bringIntoViewRequester)
            .padding(horizontal = AppSpacing.medium)
            .testTag("store_gold_weight_$testTagSuffix"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = wTextDark,
            style = AppTypography.sectionTitle,
            fontWeight = FontWeight.Bold,
        )
        // Weight 1 gives the field all the space between the label and the unit text, so long
        // input pushes neither of them off the row.
        Box(
            modifier = Modifier.weight(1f).padding(start = AppSpacing.small),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The placeholder is drawn under the field in the same Box, end-aligned like the field
            // text, and disappears as soon as value holds any character.
            if (value.isEmpty()) {
                Text(text = placeholder, color = wTextHint, style = AppTypography.body, maxLines = 1)
            }
            // The decimal keyboard only hints at the input type; whatever text arrives is handed
            // unchanged to onChange.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { isFocused.value = it.isFocused },
                textStyle = AppTypography.body.copy(
                    color = wTextDark,
                    textAlign = TextAlign.End,
                    lineHeight = AppTypography.proportionalLineHeight,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                cursorBrush = SolidColor(StoreGoldAccent),
            )
        }
        // A fixed small gap keeps the unit from touching the right-aligned digits.
        Spacer(modifier = Modifier.width(AppSpacing.small))
        Text(text = "克", color = wTextDark, style = AppTypography.body)
    }
}
