/*
 * Renders a card where the user picks how many points to deduct from an order, and sends every
 * gesture to onAction as an IntegralDeductionAction without changing any state itself. All shown
 * values come from IntegralDeductionState, so the counter, validation text and preview totals
 * change only when the parent passes back an updated state. StepButton and QuickButton draw the
 * stepper and shortcut buttons. Both use noRippleClickable, so a disabled button has no click
 * handler at all. The only local state is a focus flag, which drives both the keyboard scroll and
 * the Blur action.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Private aliases for theme colors, so the composables below refer to one short name per role.
 */
private val CardBg = AppColors.surface
private val Gold = AppColors.actionGold
private val GoldText = AppColors.textGold
private val TextDark = AppColors.textPrimary
private val TextWeak = AppColors.textHint
private val TextError = AppColors.error
private val PriceRed = AppColors.price
private val SelectorBg = Color(0xFFF9F9FB)
private val DisabledBg = Color(0xFFF9F9FB)

@Composable
fun IntegralDeductionSection(
    state: IntegralDeductionState,
    onAction: (IntegralDeductionAction) -> Unit,
    style: IntegralDeductionSectionStyle = IntegralDeductionSectionStyle.Standard,
    testTag: String = "submit_order_integral_card",
    enabled: Boolean = true
) {
    // Nothing is drawn when config is null, when config turns the feature off, or when
    // apiUnavailable is set. Returning early from a composable just leaves this slot empty until
    // the state changes.
    val config = state.config ?: return
    if (!config.enabled || state.apiUnavailable) return
    val compact = style == IntegralDeductionSectionStyle.Compact
    val preview = state.confirmedPreview
    val selectedCount = state.selectedCount
    val validation = state.validationMessage
    // canInteract needs both the state's canUse and the caller's enabled flag. If either is false,
    // the stepper, the text field and the max button are all disabled.
    val canInteract = state.canUse && enabled
    val maxUsable = state.maxUsable
    val inputBringIntoView = remember { BringIntoViewRequester() }
    var inputFocused by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // imeBottom is the keyboard inset in pixels. It is 0 while the keyboard is hidden and changes
    // while the keyboard animates in. It is used below as an effect key.
    val imeBottom = WindowInsets.ime.getBottom(density)

    // Because the effect is keyed on both values, it restarts on every focus or keyboard-height
    // change. For example, the field gains focus while imeBottom is 0, so nothing happens. Then
    // the keyboard reaches 600 px, the effect reruns and the row scrolls.
    LaunchedEffect(inputFocused, imeBottom) {
        // Scroll the input row into view once the keyboard is up while the field is focused.
        if (inputFocused && imeBottom > 0) inputBringIntoView.bringIntoView()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .clip(AppShapes.largeCard)
            .background(CardBg)
            .padding(AppSpacing.large)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(
                "贝币抵扣",
                color = TextDark,
                style = if (compact) AppTypography.sectionTitle else AppTypography.body,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTypography.sectionTitle.lineHeight
            )
            // The balance comes from the confirmed preview's availableIntegral when a preview
            // exists, and from state.availableIntegral otherwise.
            Text(
                "剩余 ${preview?.availableIntegral ?: state.availableIntegral} 贝币",
                color = GoldText,
                style = AppTypography.hint,
                lineHeight = AppTypography.hint.lineHeight
            )
        }
        // When interaction is blocked and a reason is given, only the title, the balance and the
        // reason are shown, because return@Column skips the rest of the column. If the reason is
        // blank, the controls are still drawn, but disabled.
        if (!canInteract && state.disabledReason.isNotBlank()) {
            Spacer(Modifier.height(AppSpacing.medium))
            Text(state.disabledReason, color = TextWeak, style = AppTypography.hint)
            return@Column
        }

        Spacer(Modifier.height(AppSpacing.medium))
        // Take maxUsable 500, minCount 100 and selectedCount 200. The standard style shows the
        // max, min and selected parts. The compact style, or a minCount of 0, leaves out the min
        // part.
        Text(buildString {
            append("最多可用 ").append(maxUsable).append(" 贝币")
            if (!compact && config.minCount > 0) append(" • 最低使用 ").append(config.minCount).append(" 贝币")
            append(" • 已选 ").append(selectedCount).append(" 贝币")
        }, color = TextWeak, style = AppTypography.assistLabel)
        preview?.tips?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(AppSpacing.small))
            Text(it, color = TextWeak, style = AppTypography.assistLabel, lineHeight = AppTypography.assistLabel.lineHeight)
        }
        if (validation.isNotBlank()) {
            Spacer(Modifier.height(AppSpacing.small))
            Text(validation, color = TextError, style = AppTypography.assistLabel)
        }

        Spacer(Modifier.height(AppSpacing.medium))
        // Minus needs a positive selection, and plus stops once the selection reaches maxUsable.
        // Clear checks only the caller's enabled flag and the selection, not canUse. So a
        // selection can still be cleared while canUse is false, as long as no disabled reason
        // caused the early return.
        val minusEnabled = canInteract && selectedCount > 0
        val plusEnabled = canInteract && selectedCount < maxUsable
        val clearEnabled = enabled && selectedCount > 0
        // The scroll requester is on the whole row, so the stepper and both shortcut buttons
        // scroll into view together with the field.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(inputBringIntoView)
                .testTag("${testTag}_input_row"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 38.dp)
                    .clip(AppShapes.input)
                    .background(if (canInteract) SelectorBg else DisabledBg),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StepButton("-", minusEnabled) { onAction(IntegralDeductionAction.Decrease) }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 38.dp),
                    contentAlignment = Alignment.Center
                ) {
                    val text = AppTypography.body.copy(
                        color = TextDark,
                        textAlign = TextAlign.Center,
                        lineHeight = AppTypography.proportionalLineHeight
                    )
                    // The field always shows selectedCount from the state, never the raw
                    // keystrokes. Typed text goes up as Input, so input the parent rejects leaves
                    // the shown value unchanged. A count of zero or less shows an empty field,
                    // which lets the placeholder appear.
                    BasicTextField(
                        value = if (selectedCount > 0) selectedCount.toString() else "",
                        onValueChange = { onAction(IntegralDeductionAction.Input(it)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("${testTag}_input")
                            .onFocusChanged { focus ->
                                val focusLost = inputFocused && !focus.isFocused
                                // focusLost must be computed before this assignment, because it
                                // needs the previous focus value.
                                inputFocused = focus.isFocused
                                // Report a blur only when the field actually loses focus.
                                if (focusLost) onAction(IntegralDeductionAction.Blur)
                            },
                        enabled = canInteract,
                        textStyle = text,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        }),
                        cursorBrush = SolidColor(Gold),
                        singleLine = true,
                        decorationBox = { inner ->
                            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // The placeholder uses the same selectedCount <= 0 test as the
                                // empty value, so it shows exactly when the field is blank. It is
                                // drawn beneath the inner field in the same centered Box.
                                if (selectedCount <= 0) Text("请输入贝币数量", color = TextWeak, style = AppTypography.hint)
                                inner()
                            }
                        }
                    )
                }
                StepButton("+", plusEnabled) { onAction(IntegralDeductionAction.Increase) }
            }

            Spacer(Modifier.width(AppSpacing.small))
            // Max is the primary, gold button. Its enabled state depends only on canInteract, so
            // it stays tappable even when the selection already equals maxUsable.
            QuickButton("最大", true, canInteract) { onAction(IntegralDeductionAction.ApplyMax) }
            Spacer(Modifier.width(AppSpacing.small))
            QuickButton("清空", false, clearEnabled) { onAction(IntegralDeductionAction.Clear) }
        }

        // Only the standard style adds the divider and the preview totals; the compact style stops
        // after the input row.
        if (!compact) {
            Spacer(Modifier.height(AppSpacing.medium))
            Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(AppColors.divider))
            Spacer(Modifier.height(AppSpacing.medium))
            // The amounts are shown exactly as the preview's strings, with no calculation here. A
            // missing preview or a blank field shows 0.00.
            val deductionText = preview?.deductionAmount?.takeIf { it.isNotBlank() } ?: "0.00"
            val payableAfterText = preview?.payableAfter?.takeIf { it.isNotBlank() } ?: "0.00"
            // FlowRow lets the two totals wrap onto separate lines when the card is narrow. When
            // they fit on one line, SpaceBetween pushes them to opposite edges.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                // The IntrinsicSize.Max width makes each label and its amount act as one unit, so
                // a wrap never splits them.
                Row(modifier = Modifier.width(IntrinsicSize.Max), verticalAlignment = Alignment.CenterVertically) {
                    Text("本次抵扣 ", color = AppColors.textSecondary, style = AppTypography.body, lineHeight = AppTypography.body.lineHeight)
                    Text("-¥$deductionText", color = PriceRed, style = AppTypography.body, lineHeight = AppTypography.body.lineHeight)
                }
                Row(modifier = Modifier.width(IntrinsicSize.Max), verticalAlignment = Alignment.CenterVertically) {
                    Text("抵后支付 ", color = AppColors.textSecondary, style = AppTypography.body, lineHeight = AppTypography.body.lineHeight)
                    Text("¥$payableAfterText", color = PriceRed, style = AppTypography.body, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * A fixed 38 dp bordered square. When disabled it only loses its click handler; the glyph color
 * stays the same.
 */
@Composable private fun StepButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(38.dp)
            .heightIn(min = 38.dp)
            .clip(AppShapes.input)
            .border(AppBorders.standard, AppColors.border, AppShapes.input)
            .noRippleClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text, color = Color(0xFF9CA3AF), style = AppTypography.pageTitle) }
}

/**
 * The background is gold only when the button is both primary and enabled. Disabled buttons and
 * non-primary buttons use SelectorBg.
 */
@Composable private fun QuickButton(text: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val background = when {
        !enabled -> SelectorBg
        primary -> Gold
        else -> SelectorBg
    }
    Box(
        modifier = Modifier
            .width(58.dp)
            .heightIn(min = 36.dp)
            .clip(AppShapes.input)
            .background(background)
            .then(if (!primary) Modifier.border(AppBorders.standard, AppColors.border, AppShapes.input) else Modifier)
            .noRippleClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Disabled buttons use the weak text color. Enabled buttons use textSecondary whether
        // primary or not, and primary only changes the font weight.
        Text(text, color = if (!enabled) TextWeak else if (primary) AppColors.textSecondary else AppColors.textSecondary, style = AppTypography.compactAction, fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * Draws a 4 dp filled circle in a translucent color.
 */
@Composable private fun UsageDot() { Box(Modifier.size(4.dp).clip(AppShapes.circle).background(Color(0x52C98813))) }

// Clickable without indication; only attached while enabled.
@Composable
private fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    if (enabled) {
        // remember is called only in the enabled branch. So when enabled goes false and then true
        // again, the old interaction source is dropped and a new one is created.
        val interactionSource = remember { MutableInteractionSource() }
        clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    } else {
        this
    }
