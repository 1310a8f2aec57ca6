/*
 * Builds two private form rows for a bank-card screen in Compose. One is a right-aligned
 * single-line text field that shows grey placeholder text while it is empty. The other is a bank
 * selector row that shows the chosen bank name or a prompt, followed by a tinted chevron. The text
 * field is fully controlled: the caller owns the value and gets every edit through onValueChange.
 * The selector row clears focus and hides the soft keyboard before it calls the caller's handler.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_chevron_right_vector

private val BankCardAddTextDark = AppColors.textPrimary
/**
 * Fixed light grey used for placeholder and prompt text in both rows.
 */
private val BankCardAddPlaceholder = Color(0xFFCCCCCC)
private val BankCardGold = AppColors.actionGold
private val CardTextGray = AppColors.textHint

// 右对齐的单行输入框，内容为空时显示占位文本
@Composable
private fun BankCardAddInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    testTag: String
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        singleLine = true,
        textStyle = AppTypography.body.copy(
            color = BankCardAddTextDark,
            textAlign = TextAlign.End
        ),
        cursorBrush = SolidColor(BankCardGold),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Only an empty string shows the placeholder, so a value of spaces hides it. The
                // bank row instead checks isBlank.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = AppTypography.body,
                        lineHeight = AppTypography.body.lineHeight,
                        color = BankCardAddPlaceholder
                    )
                }
                // The placeholder and the editable text share the CenterEnd box, so the hint sits
                // where the cursor will appear. Drawing inner() last keeps the text on top.
                inner()
            }
        }
    )
}

/**
 * Clickable row that shows the selected bank or a "请选择" prompt built from the label.
 */
@Composable
private fun BankCardBankRow(
    bankName: String,
    onClick: () -> Unit,
    label: String = "开户银行"
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keying remember on all three inputs reuses one lambda across recompositions and rebuilds it
    // when any input changes, so a stale onClick is never called.
    val openPicker = remember(focusManager, keyboardController, onClick) {
        {
            // 打开选择器前统一收键盘和焦点
            focusManager.clearFocus(force = true)
            // The keyboard controller can be null, and then only focus is cleared.
            keyboardController?.hide()
            onClick()
        }
    }
    // The default label gets the fixed test tag "settings_card_bank_picker", and any other label
    // becomes its own tag verbatim.
    BankCardAddRow(
        label,
        true,
        Modifier
            .testTag(if (label == "开户银行") "settings_card_bank_picker" else label)
            .cardNoRippleClickable(onClick = openPicker)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For a blank bankName with the default label, this shows "请选择开户银行" in placeholder
            // grey. weight(1f) gives the text the width left after the spacer and the 12.dp icon,
            // and long names are cut to one line.
            Text(
                text = if (bankName.isBlank()) "请选择$label" else bankName,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                color = if (bankName.isBlank()) BankCardAddPlaceholder else BankCardAddTextDark,
                maxLines = 1,
                style = AppTypography.body
            )
            Spacer(Modifier.width(AppSpacing.small))
            Image(
                painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                colorFilter = ColorFilter.tint(CardTextGray)
            )
        }
    }
}
