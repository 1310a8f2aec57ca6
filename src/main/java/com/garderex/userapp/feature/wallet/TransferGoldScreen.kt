/*
 * Builds the screen for moving a metal balance (gold, platinum or silver) to another user by phone
 * number and name. TransferGoldScreen holds all form state and passes values and change callbacks
 * down to stateless child composables. The footer's submit runs a chain of checks, and the first
 * failure shows a short toast. Only after every check passes does a confirm dialog appear, and
 * only its confirm button calls onTransfer. Balances come in as a map keyed by the metal type ids
 * 1–3. The same ids drive selection, the lookup of the available amount and the test tags.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.metal_icon_ag
import userapp.shared.generated.resources.metal_icon_au
import userapp.shared.generated.resources.metal_icon_pt

/**
 * File-private palette. Some entries alias theme tokens from AppColors and the rest are fixed ARGB
 * literals used only on this screen.
 */
private val TransferPageBg = AppColors.background
private val TransferCardBg = Color(0xFFFFFFFF)
private val TransferUnselectedBg = Color(0xFFFAFAFA)
private val TransferGold = AppColors.actionGold
private val TransferGoldIcon = Color(0xFFF9CB38)
private val TransferGoldText = AppColors.textGold
private val TransferText = AppColors.textPrimary
private val TransferDescription = Color(0xFF666666)
private val TransferMuted = Color(0xFF999999)
private val TransferWeak = Color(0xFF8C8C8C)
private val TransferBorder = Color(0xFFF5F5F5)
private val TransferMetalBorder = Color(0xFFD1D1D1)
/**
 * Plain Int so it can be turned into dp where it is passed to the scaffold's designContentWidth.
 */
private const val TransferDesignWidth = 390

/**
 * Entry composable that owns the form state and renders the scaffold, overlays and toast. Callers
 * supply balances per metal type and receive the validated transfer through onTransfer. Every
 * default is a no-op or empty, so the screen renders with zero balances when nothing is passed.
 */
@Composable
fun TransferGoldScreen(
    onBack: () -> Unit = {},
    balances: Map<Int, Double> = emptyMap(),
    onTransfer: (metalType: Int, weightGram: Double, phone: String, name: String) -> Unit = { _, _, _, _ -> },
) {
    // Remembered once per composition. The type ids here must match the keys of balances, because
    // selection, balance lookup and the confirm dialog's metal lookup all match on them.
    val metals = remember {
        listOf(
            TransferMetal(1, "黄金", Res.drawable.metal_icon_au),
            TransferMetal(2, "铂金", Res.drawable.metal_icon_pt),
            TransferMetal(3, "白银", Res.drawable.metal_icon_ag),
        )
    }
    // Starts at 1, the first entry in metals. Every later value comes from a tapped tile's type,
    // so it always names an entry in metals.
    var selectedMetal by remember { mutableStateOf(1) }
    var phone by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var weight by remember { mutableStateOf("") }
    // Stays false until the user ticks the footer checkbox or accepts in the agreement sheet. The
    // submit button is enabled only while this is true.
    var agreed by remember { mutableStateOf(false) }
    var showAgreement by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // null means no toast is shown. Setting a message both shows it and restarts the dismissal
    // effect below.
    var toast by remember { mutableStateOf<String?>(null) }

    // Keyed on the message, so each new non-null value starts a fresh 1800 ms timer and then
    // clears it. Assigning the same string again while it is visible does not change the key, so
    // the running countdown simply continues.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }

    // Recomputed on every recomposition for the selected metal. A metal missing from balances
    // counts as 0.0, so any positive weight for it fails the over-balance check.
    val maxWeight = balances[selectedMetal] ?: 0.0
    // Rebuilt on each recomposition, so it always reads the current field values. The when stops
    // at the first failing check, in this order: empty phone, phone format, weight parse, decimal
    // places, balance, then agreement.
    val submit: () -> Unit = {
        val inputWeight = weight.toDoubleOrNull()
        when {
            phone.isBlank() -> toast = "请输入手机号"
            // Requires exactly 11 digits, starting with 1 and then a digit from 3 to 9. For
            // example, 13812345678 passes and 12812345678 fails.
            !phone.matches(Regex("^1[3-9]\\d{9}$")) -> toast = "请输入正确的手机号"
            // Also catches input that the weight filter allows but that does not parse. A lone "."
            // gives null here, and "0" or "0.000" fail the positive test.
            weight.isBlank() || inputWeight == null || inputWeight <= 0.0 -> toast = "请输入转存克重"
            // substringAfter returns "" when there is no dot, so whole numbers count as zero
            // decimals. For example, "1.2345" leaves "2345", whose length 4 triggers this toast,
            // while "1.234" passes.
            weight.substringAfter(".", "").length > 3 -> toast = "最多只能输入三位小数"
            // Compares the parsed double against the selected metal's balance. Switching metals
            // keeps the typed weight, so it is rechecked against the new balance on the next
            // submit.
            inputWeight > maxWeight -> toast = "转存克重不能超过${fmtWeightTrim(maxWeight)}g"
            !agreed -> toast = "请先阅读并同意协议"
            else -> showConfirm = true
        }
    }

    // Box layering puts later children on top: scaffold first, then the agreement sheet, the
    // confirm dialog and finally the toast.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TransferPageBg)
            .testTag("transfer_gold_screen"),
    ) {
        // The footer goes in bottomBar, so the agreement row and submit button stay outside the
        // scrolling content.
        AppPageScaffold(
            title = "转料",
            pagePath = "transfer_gold",
            onBack = onBack,
            containerColor = TransferPageBg,
            topBarLayout = AppTopBarDefaults.standard44(
                titleFontSize = AppTypography.pageTitle.fontSize,
                titleLineHeight = AppTypography.pageTitle.lineHeight,
                titleFontWeight = FontWeight.Bold,
                navigationIconSize = 24.dp,
            ),
            systemBars = TransferSystemBars,
            bottomBar = {
                TransferGoldFooter(
                    agreed = agreed,
                    onToggleAgreement = { agreed = !agreed },
                    onShowAgreement = { showAgreement = true },
                    onSubmit = submit,
                )
            },
            designWidth = TransferDesignWidth.dp,
        ) {
            // Receives only values and callbacks, so all state stays hoisted in this function.
            // currentBalance is the same maxWeight that submit validates against.
            TransferGoldContent(
                metals = metals,
                balances = balances,
                selected = selectedMetal,
                phone = phone,
                name = name,
                weight = weight,
                currentBalance = maxWeight,
                onSelectMetal = { selectedMetal = it },
                onPhoneChanged = { phone = it },
                onNameChanged = { name = it },
                onWeightChanged = { weight = it },
                onFillAll = { weight = fmtWeightTrim(maxWeight) },
            )
        }
        // Accepting in the sheet both ticks the agreement and closes it. Dismissing only closes it
        // and leaves agreed as it was.
        if (showAgreement) {
            AgreementSheet(
                title = "转存服务协议",
                onConfirm = {
                    agreed = true
                    showAgreement = false
                },
                onDismiss = { showAgreement = false },
            )
        }
        // Reached only when submit's checks all pass, so first always finds a metal here. The
        // dialog closes before onTransfer runs. The weight is parsed again from the text, and the
        // 0.0 fallback is never hit on this path because submit already required a positive parse.
        if (showConfirm) {
            val metal = metals.first { it.type == selectedMetal }
            TransferConfirmDialog(
                weight = weight,
                metalName = metal.name,
                name = name,
                phone = phone,
                onCancel = { showConfirm = false },
                onConfirm = {
                    showConfirm = false
                    onTransfer(selectedMetal, weight.toDoubleOrNull() ?: 0.0, phone, name)
                },
            )
        }
        // Drawn last so the centered message sits above the scaffold and any open overlay.
        toast?.let { message ->
            WalletToast(message = message, modifier = Modifier.align(Alignment.Center))
        }
    }
}

/**
 * Scrollable body that stacks intro, metal picker, recipient card and weight section with equal
 * large gaps. Holds no state of its own.
 */
@Composable
private fun TransferGoldContent(
    metals: List<TransferMetal>,
    balances: Map<Int, Double>,
    selected: Int,
    phone: String,
    name: String,
    weight: String,
    currentBalance: Double,
    onSelectMetal: (Int) -> Unit,
    onPhoneChanged: (String) -> Unit,
    onNameChanged: (String) -> Unit,
    onWeightChanged: (String) -> Unit,
    onFillAll: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TransferPageBg)
            .verticalScroll(rememberScrollState())
            .padding(
                start = AppSpacing.pageHorizontal,
                top = AppSpacing.pageVertical,
                end = AppSpacing.pageHorizontal,
                bottom = AppSpacing.large,
            )
            .testTag("transfer_gold_content"),
    ) {
        TransferIntroBlock()
        Spacer(Modifier.height(AppSpacing.large))
        TransferMetalSelector(
            metals = metals,
            balances = balances,
            selected = selected,
            onSelectMetal = onSelectMetal,
        )
        Spacer(Modifier.height(AppSpacing.large))
        TransferRecipientSection(
            phone = phone,
            name = name,
            onPhoneChanged = onPhoneChanged,
            onNameChanged = onNameChanged,
        )
        Spacer(Modifier.height(AppSpacing.large))
        TransferWeightSection(
            weight = weight,
            currentBalance = currentBalance,
            onWeightChanged = onWeightChanged,
            onFillAll = onFillAll,
        )
    }
}

/**
 * Static heading with a title line and a muted subtitle line, in a fixed 147 dp wide column.
 */
@Composable
private fun TransferIntroBlock() {
    Column(
        modifier = Modifier
            .width(147.dp)
            .heightIn(min = 55.dp)
            .padding(start = AppSpacing.small, top = AppSpacing.small),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
    ) {
        Text(
            text = "转料中心",
            color = TransferText,
            fontWeight = FontWeight.Black,
            style = AppTypography.keyData,
        )
        Text(
            text = "安全 · 便捷 · 实时到账",
            color = TransferMuted,
            style = AppTypography.hint,
        )
    }
}

/**
 * Card listing one tile per metal in a single row. Each tile gets weight(1f), so three metals
 * split the width equally.
 */
@Composable
private fun TransferMetalSelector(
    metals: List<TransferMetal>,
    balances: Map<Int, Double>,
    selected: Int,
    onSelectMetal: (Int) -> Unit,
) {
    // shadow is applied before clip so the shadow is drawn outside the rounded clip instead of
    // being cut off by it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 151.dp)
            .shadow(
                AppElevation.medium,
                AppShapes.card,
                ambientColor = Color(0x05000000),
                spotColor = Color(0x05000000),
            )
            .clip(AppShapes.card)
            .background(TransferCardBg)
            .testTag("transfer_gold_selector_card")
            .padding(AppSpacing.large),
    ) {
        Text("选择转存品类", color = TransferText, fontWeight = FontWeight.Bold, style = AppTypography.body)
        Spacer(Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 88.dp),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            // A metal with no entry in balances shows a balance of 0.0. A tile counts as selected
            // only when its type equals the selected id.
            metals.forEach { metal ->
                MetalSelectItem(
                    metal = metal,
                    balance = balances[metal.type] ?: 0.0,
                    selected = selected == metal.type,
                    modifier = Modifier.weight(1f),
                    onClick = { onSelectMetal(metal.type) },
                )
            }
        }
    }
}

/**
 * One radio-style tile. Selection changes background, border width and color, and the label's
 * weight and colors.
 */
@Composable
private fun MetalSelectItem(
    metal: TransferMetal,
    balance: Double,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // clip comes before background and border so both follow the rounded shape. selectable comes
    // before padding, so the whole tile, padding included, responds to taps.
    Column(
        modifier = modifier
            .heightIn(min = 88.dp)
            .clip(AppShapes.largeCard)
            .background(if (selected) TransferCardBg else TransferUnselectedBg)
            .border(
                width = if (selected) AppBorders.emphasis else AppBorders.standard,
                color = if (selected) TransferGold else TransferMetalBorder,
                shape = AppShapes.largeCard,
            )
            .selectable(
                selected = selected,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .testTag("transfer_gold_metal_${metal.type}")
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the selected gold tile gets a white-tinted 16 dp icon inside a 24 dp colored
        // circle. Every other case, selected platinum or silver included, shows the untinted 24 dp
        // icon.
        if (selected && metal.type == 1) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(TransferGoldIcon, AppShapes.circle),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(metal.icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        } else {
            Image(
                painter = painterResource(metal.icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }
        Text(
            text = metal.name,
            color = if (selected) TransferText else TransferDescription,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = AppTypography.body,
        )
        // Shows that metal's own balance, not the selected one. It uses the same formatter as the
        // available-amount label and the fill-all value.
        Text(
            text = "余 ${fmtWeightTrim(balance)}g",
            color = if (selected) TransferDescription else TransferWeak,
            style = AppTypography.assistLabel,
        )
    }
}

/**
 * Recipient card with a phone row and a name row, each at least 42 dp tall, inside a fixed 84 dp
 * card.
 */
@Composable
private fun TransferRecipientSection(
    phone: String,
    name: String,
    onPhoneChanged: (String) -> Unit,
    onNameChanged: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(111.dp),
    ) {
        Text("接收人信息", color = TransferText, fontWeight = FontWeight.Bold, style = AppTypography.body)
        Spacer(Modifier.height(AppSpacing.small))
        // At minimum height the two rows fill the 84 dp card exactly. So the centered 1-line box
        // drawn after the column lands on the seam between them.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(AppShapes.card)
                .background(TransferCardBg)
                .testTag("transfer_gold_recipient_card"),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The filter drops the whole edit unless every character is a digit and the length
                // is at most 11. Pasting "138-1234", for example, leaves the field unchanged.
                InfoInputRow(
                    label = "手机号",
                    value = phone,
                    placeholder = "请输入对方手机号",
                    keyboardType = KeyboardType.Phone,
                    testTag = "transfer_gold_phone_input",
                    onChange = {
                        if (it.all(Char::isDigit) && it.length <= 11) onPhoneChanged(it)
                    },
                )
                // Name input is passed through unfiltered. The name is never validated on submit
                // and is shown as "-" in the dialog when blank.
                InfoInputRow(
                    label = "姓名",
                    value = name,
                    placeholder = "请输入对方真实姓名",
                    keyboardType = KeyboardType.Text,
                    testTag = "transfer_gold_name_input",
                    onChange = onNameChanged,
                )
            }
            // Divider between the two input rows
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(AppBorders.divider)
                    .background(TransferBorder),
            )
        }
    }
}

/**
 * Label on the left, with a right-aligned BasicTextField filling the rest. The caller's onChange
 * decides whether an edit is accepted.
 */
@Composable
private fun InfoInputRow(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    testTag: String,
    onChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = TransferText, fontWeight = FontWeight.Medium, style = AppTypography.body)
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // The placeholder sits in the same CenterEnd box behind the field and appears only
            // while the value is empty, acting as hint text.
            if (value.isEmpty()) {
                Text(placeholder, color = TransferMuted, style = AppTypography.body, maxLines = 1)
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(testTag),
                textStyle = AppTypography.body.copy(color = TransferText, textAlign = TextAlign.End),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = true,
                cursorBrush = SolidColor(TransferGold),
            )
        }
    }
}

/**
 * Weight header showing the available amount, the input row, and a notice line with the fill-all
 * action.
 */
@Composable
private fun TransferWeightSection(
    weight: String,
    currentBalance: Double,
    onWeightChanged: (String) -> Unit,
    onFillAll: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 93.dp),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 17.dp)
                .padding(horizontal = AppSpacing.small),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("转存克重", color = TransferText, fontWeight = FontWeight.Bold, style = AppTypography.body)
            // Shows the selected metal's balance, the same value submit treats as the upper bound.
            Text(
                text = "可转存：${fmtWeightTrim(currentBalance)}g",
                color = TransferGoldText,
                style = AppTypography.hint,
                lineHeight = AppTypography.hint.lineHeight,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .clip(AppShapes.tag)
                .background(TransferCardBg)
                .border(AppBorders.standard, TransferBorder, AppShapes.tag)
                .testTag("transfer_gold_weight_field")
                .padding(horizontal = AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("转存克重", color = TransferText, fontWeight = FontWeight.Medium, style = AppTypography.body)
            Spacer(Modifier.width(AppSpacing.small))
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                if (weight.isEmpty()) {
                    Text(
                        text = "请输入克重(最多三位小数)",
                        color = TransferMuted,
                        style = AppTypography.body,
                        maxLines = 1,
                    )
                }
                // The filter accepts only digits and at most one dot. Empty text is accepted so
                // the field can be cleared, and the decimal count is not limited while typing;
                // submit enforces both positivity and the three-place limit.
                BasicTextField(
                    value = weight,
                    onValueChange = {
                        val dotCount = it.count { char -> char == '.' }
                        if (dotCount <= 1 && it.all { char -> char.isDigit() || char == '.' }) {
                            onWeightChanged(it)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("transfer_gold_weight_input"),
                    textStyle = AppTypography.body.copy(color = TransferText, textAlign = TextAlign.End),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    cursorBrush = SolidColor(TransferGold),
                )
            }
            Spacer(Modifier.width(AppSpacing.small))
            Text("克", color = TransferText, fontWeight = FontWeight.Medium, style = AppTypography.body)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 14.dp)
                .padding(horizontal = AppSpacing.small),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "即时扣除账户余额，无法撤回",
                color = TransferMuted,
                style = AppTypography.assistLabel,
                lineHeight = AppTypography.assistLabel.lineHeight,
            )
            // Tapping invokes onFillAll, which replaces the field text with the formatted balance.
            Text(
                text = "全部转存",
                color = TransferGoldText,
                fontWeight = FontWeight.Bold,
                style = AppTypography.hint,
                modifier = Modifier
                    .noRippleClickable(onFillAll)
                    .testTag("transfer_gold_fill_all"),
            )
        }
    }
}

/**
 * White bottom bar with the agreement row above the submit button.
 */
@Composable
private fun TransferGoldFooter(
    agreed: Boolean,
    onToggleAgreement: () -> Unit,
    onShowAgreement: () -> Unit,
    onSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TransferCardBg)
            .testTag("transfer_gold_footer")
            .padding(
                start = AppSpacing.medium,
                top = AppSpacing.medium,
                end = AppSpacing.medium,
                bottom = AppSpacing.section,
            ),
    ) {
        // Only the book-title text is clickable and opens the agreement sheet. The checkbox
        // toggles agreed through onToggleAgreement.
        AppAgreementRow(
            checked = agreed,
            onToggle = onToggleAgreement,
            parts = listOf(
                AppAgreementText("我已阅读并同意"),
                AppAgreementText("《转存服务协议》", onClick = onShowAgreement),
            ),
            modifier = Modifier.testTag("transfer_gold_agreement"),
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // Disabled until agreed is true. submit still checks agreement itself as its last step.
        AppSubmitButton(
            text = "确认转存",
            enabled = agreed,
            onClick = onSubmit,
            modifier = Modifier.testTag("transfer_gold_submit"),
        )
    }
}

/**
 * Summary shown before the transfer is sent. The weight appears exactly as typed, not reformatted.
 */
@Composable
private fun TransferConfirmDialog(
    weight: String,
    metalName: String,
    name: String,
    phone: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Masks the middle digits when there are at least 11 characters. For example, "13812345678"
    // becomes "138" + "****" + "5678". Submit's format check guarantees 11 digits by the time the
    // dialog opens.
    val phoneDisplay = if (phone.length >= 11) phone.substring(0, 3) + "****" + phone.substring(7) else phone
    // The message has three lines: weight and metal name, recipient name or "-", then the masked
    // phone. Dismissing calls onCancel, which only closes the dialog.
    AppConfirmDialog(
        title = "转存确认",
        message = "$weight 克 / $metalName\n接收人：${name.ifBlank { "-" }}\n手机号：$phoneDisplay",
        confirmText = "确认转出",
        onDismissRequest = onCancel,
        onConfirm = onConfirm,
    )
}

/**
 * A single top-level instance handed to the scaffold as its system bar settings.
 */
private val TransferSystemBars = AppPageSystemBars(Color.White, Color.White, 44.dp)
