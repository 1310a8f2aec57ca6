/*
 * Builds the screen for selling surplus metal from a balance: the user picks one of three metals,
 * types a weight, accepts a sale agreement and confirms. evaluateSellWeight is a pure check that
 * turns the typed text into a weight, at most one issue and an estimated amount. SellMetalScreen
 * runs it on every recomposition, using the price, balance, minimum and benefit looked up by the
 * selected metal key in the caller's maps. All state lives in SellMetalScreen and flows down to
 * SellTabs, SellPriceCard, SellSurplusSection and SellFooter, which report user actions back
 * through lambdas. The sale reaches onConfirmSell only after the footer's checks pass.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_gold

// Accepts only digits with at most one decimal point.
fun acceptsSellWeightInput(value: String): Boolean =
    if (value.isEmpty()) true else value.all(Char::isDigit) || value.count { it == '.' } in 1..1 && value.all { it.isDigit() || it == '.' } && value.count { it == '.' } <= 1

/**
 * Validates a typed sale weight against the minimum, the available balance and the decimal limit,
 * and prices it. It returns a single issue, the first that applies in a fixed order, so the UI can
 * show one message at a time.
 */
fun evaluateSellWeight(
    input: String,
    minimum: Double,
    available: Double,
    price: Double,
): SellWeightEvaluation {
    // Trimming means surrounding spaces neither fail the parse nor count toward the decimal
    // places.
    val trimmed = input.trim()
    // Null covers empty or unparsable text, so an empty field comes out as Missing rather than
    // throwing.
    val weight = trimmed.toDoubleOrNull()
    // Order matters: an input such as "0.0000" is reported as Missing, not TooPrecise, because a
    // zero weight is caught first.
    val issue = when {
        // Both a null weight and a non-positive weight count as Missing, so every later branch can
        // rely on a positive weight.
        weight == null || weight <= 0.0 -> SellWeightIssue.Missing
        // Counts the characters after the first dot, with "" when there is no dot. For example,
        // "1.2345" gives "2345", which is 4 characters and more than 3, so it is TooPrecise;
        // "1.234" passes.
        trimmed.substringAfter('.', "").length > 3 -> SellWeightIssue.TooPrecise
        // With minimum 0.01, the input "0.005" passes the precision check but lands here as
        // BelowMinimum.
        weight < minimum -> SellWeightIssue.BelowMinimum
        // With available 2.0, the input "2.5" is ExceedsBalance. A weight exactly equal to the
        // balance is allowed.
        weight > available -> SellWeightIssue.ExceedsBalance
        else -> null
    }
    // The amount is non-zero only for a valid weight with a known price. For example, weight 2.0
    // at price 450.5 gives 901.0. The weight!! cannot fail here, since a null weight always
    // produces Missing.
    return SellWeightEvaluation(
        weight = weight,
        issue = issue,
        estimatedAmount = if (issue == null && price > 0.0) weight!! * price else 0.0,
    )
}

/**
 * Hosts all screen state and derives the per-metal values from the injected maps. Data loading and
 * the sale itself stay with the caller, reached through onConfirmSell and the agreement callbacks.
 */
@Composable
fun SellMetalScreen(
    onBack: () -> Unit = {},
    prices: Map<String, Double> = emptyMap(),
    balances: Map<String, Double> = emptyMap(),
    benefits: Map<String, Double> = emptyMap(),
    minimumWeights: Map<String, Double> = emptyMap(),
    agreementContent: String = "",
    agreementLoading: Boolean = false,
    agreementError: String? = null,
    onRetryAgreement: () -> Unit = {},
    onConfirmSell: (metalType: Int, weight: Double) -> Unit = { _, _ -> },
) {
    // Fixed tab list pairing each map key with its display title and the numeric metalType passed
    // to onConfirmSell.
    val categories = remember {
        listOf(
            SellCategory(key = "au", title = "黄金", metalType = 1),
            SellCategory(key = "pt", title = "铂金", metalType = 2),
            SellCategory(key = "ag", title = "白银", metalType = 3),
        )
    }
    // Starts on "au" and is only ever set to a key from categories, so the first lookup below
    // always finds a match.
    var selectedKey by remember { mutableStateOf("au") }
    // Raw text as typed. It is parsed by evaluateSellWeight rather than stored as a number, so
    // partial input like "1." survives editing.
    var weightInput by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // Controls the agreement sheet overlay. It is separate from agreed, so opening the sheet does
    // not by itself tick the box.
    var showAgreement by remember { mutableStateOf(false) }
    // Message for the transient overlay; null hides it.
    var toast by remember { mutableStateOf<String?>(null) }

    // Keyed on the message, so a new message restarts the 1800 ms countdown that clears it.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }

    // All per-metal values below are re-read from the maps on every recomposition, so switching
    // tabs or receiving new map contents updates them immediately.
    val category = categories.first { it.key == selectedKey }
    // A missing price becomes 0.0, which disables the confirm button and keeps the estimated
    // amount at zero.
    val price = prices[selectedKey] ?: 0.0
    val available = balances[selectedKey] ?: 0.0
    val benefit = benefits[selectedKey] ?: 0.0
    // Falls back to a 0.01 minimum when the caller supplies none for this metal.
    val minimum = minimumWeights[selectedKey] ?: 0.01
    // Recomputed each recomposition from the current input and metal, so the card, surplus row and
    // confirm checks all see the same result.
    val evaluation = evaluateSellWeight(weightInput, minimum, available, price)

    // The Box lets the agreement sheet and toast be drawn over the scaffold. Children later in the
    // block sit on top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppPageScaffold(
            title = "余料出售",
            pagePath = "sell_metal",
            onBack = onBack,
            colors = AppTopBarDefaults.colors(
                containerColor = wCardBg,
                titleColor = wTextDark,
                navigationIconColor = wTextDark,
            ),
            topBarLayout = AppTopBarDefaults.standard44(
                AppTypography.pageTitle.fontSize,
                AppTypography.pageTitle.lineHeight,
                FontWeight.Bold,
                horizontalPadding = 24.dp,
                rightSlotWidth = 40.dp,
            ),
            containerColor = wPageBg,
            bottomBar = {
                SellFooter(
                    agreed = agreed,
                    priceAvailable = price > 0.0,
                    onToggleAgreement = { agreed = !agreed },
                    onShowAgreement = { showAgreement = true },
                    onConfirm = {
                        when {
                            // Checks run in priority order. Without agreement, this message wins
                            // even when the weight is also invalid.
                            !agreed -> toast = "请阅读并同意出售协议"
                            // Repeats the price check behind the button's enabled flag, so a sale
                            // is never sent without a positive price.
                            price <= 0.0 -> toast = "当前价格不可用"
                            // A too-large weight gets its own message; every other issue falls
                            // through to the generic one below.
                            evaluation.issue == SellWeightIssue.ExceedsBalance -> toast = "余料不足"
                            // Reached for Missing, TooPrecise and BelowMinimum. Past this branch
                            // the issue is null, which guarantees a non-null weight for the call
                            // that follows.
                            evaluation.issue != null -> toast = "请输入有效克重"
                            else -> onConfirmSell(category.metalType, evaluation.weight!!)
                        }
                    },
                )
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            maxContentWidth = 390.dp,
            systemBars = AppPageSystemBars(wCardBg, wCardBg, 44.dp),
        ) { pad ->
            Column(
                modifier = Modifier.fillMaxSize().padding(pad).background(wPageBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Changing metal clears the typed weight, so a weight entered for one metal is
                // never checked against another metal's balance or minimum.
                SellTabs(
                    categories = categories,
                    selectedKey = selectedKey,
                    onSelect = {
                        selectedKey = it
                        weightInput = ""
                    },
                )

                // The form area scrolls on its own, while the tabs above stay fixed.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = AppSpacing.pageHorizontal,
                            top = AppSpacing.pageVertical,
                            end = AppSpacing.pageHorizontal,
                            bottom = AppSpacing.large,
                        ),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Input changes pass through acceptsSellWeightInput. A rejected edit leaves
                    // weightInput unchanged, so the field keeps its previous text.
                    SellPriceCard(
                        metalName = category.title,
                        price = price,
                        benefit = benefit,
                        weightInput = weightInput,
                        onWeightChange = { if (acceptsSellWeightInput(it)) weightInput = it },
                        available = available,
                        minimum = minimum,
                        evaluation = evaluation,
                    )
                    // The surplus row only flags the balance problem, not the other weight issues.
                    SellSurplusSection(
                        available = available,
                        insufficient = evaluation.issue == SellWeightIssue.ExceedsBalance,
                    )
                }
            }
        }

        // The sheet is composed only while showAgreement is true, so it re-reads the loading and
        // error state each time it opens.
        if (showAgreement) {
            // Agreeing is offered only once content has loaded without error and is not blank.
            val agreementReady = !agreementLoading && agreementError == null && agreementContent.isNotBlank()
            // Agreeing from the sheet both ticks the checkbox and closes the sheet. Dismissing
            // leaves agreed as it was.
            AgreementSheet(
                title = "余料出售协议",
                content = agreementContent,
                loading = agreementLoading,
                error = agreementError,
                onRetry = onRetryAgreement,
                confirmEnabled = agreementReady,
                onConfirm = { agreed = true; showAgreement = false },
                onDismiss = { showAgreement = false },
            )
        }
        // Drawn last in the Box so it appears centred above the page and the sheet.
        toast?.let { WalletToast(it, Modifier.align(Alignment.Center)) }
    }
}

/**
 * Row of equal-width metal tabs. The selected one is marked by bold dark text and a gold underline
 * bar.
 */
@Composable
private fun SellTabs(
    categories: List<SellCategory>,
    selectedKey: String,
    onSelect: (String) -> Unit,
) {
    // heightIn sets only a minimum, so larger text can grow the bar instead of being clipped.
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 44.dp)
            .background(wCardBg)
            .testTag("sell_metal_tabs"),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each tab reports its key, not its index, matching how SellMetalScreen looks up prices
        // and balances.
        categories.forEach { item ->
            val selected = item.key == selectedKey
            // weight(1f) splits the row width evenly across however many categories are passed.
            Column(
                modifier = Modifier.weight(1f)
                    .heightIn(min = 44.dp)
                    .noRippleClickable { onSelect(item.key) }
                    .testTag("sell_metal_tab_${item.key}"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The small spacers above and below keep the title and indicator balanced within
                // the 44 dp minimum.
                Spacer(Modifier.height(AppSpacing.small))
                // The fixed minimum height keeps the text slot the same whether the title is bold
                // or normal.
                Box(modifier = Modifier.heightIn(min = 19.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = item.title,
                        style = AppTypography.sectionTitle,
                        color = if (selected) wTextDark else wTextGray,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
                // Gap between the title and the indicator bar.
                Spacer(Modifier.height(AppSpacing.compact))
                // The bar is always laid out and only made transparent when unselected, so tab
                // heights do not change on selection.
                Box(
                    modifier = Modifier.width(32.dp)
                        .height(3.dp)
                        .clip(AppShapes.tag)
                        .background(if (selected) wGold else Color.Transparent),
                )
                // Bottom padding inside each tab.
                Spacer(Modifier.height(AppSpacing.small))
            }
        }
    }
}

/**
 * Card showing the unit price and benefit, the weight field, at most one validation message, and
 * the estimated amount next to the sellable weight. It holds no state of its own.
 */
@Composable
private fun SellPriceCard(
    metalName: String,
    price: Double,
    benefit: Double,
    weightInput: String,
    onWeightChange: (String) -> Unit,
    available: Double,
    minimum: Double,
    evaluation: SellWeightEvaluation,
) {
    // The shadow is applied before clip, so it is drawn outside the rounded card rather than cut
    // off by it.
    Column(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 135.dp)
            .shadow(AppElevation.high, AppShapes.card, ambientColor = Color.Black.copy(alpha = 0.02f), spotColor = Color.Black.copy(alpha = 0.02f))
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(AppSpacing.large)
            .testTag("sell_metal_price_card"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // Top row: the price block takes the remaining width and the benefit tag sits at the end.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 19.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The metal name and price are stacked so long prices wrap within the weighted column.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                horizontalAlignment = Alignment.Start,
            ) {
                // The caption is built from the selected metal's title, so it changes with the
                // tab.
                Text("${metalName}出售价格", style = AppTypography.body, color = wTextDark)
                // A non-positive price shows "--" instead of a formatted zero.
                Text(
                    text = if (price > 0) "¥ ${fmt2(price)} / 克" else "--",
                    style = AppTypography.inlineAmount,
                    color = SellAccent,
                    fontWeight = FontWeight.Black,
                )
            }
            // Minimum gap so the price never touches the benefit tag.
            Spacer(Modifier.width(AppSpacing.medium))
            // Small rounded tag holding the benefit figure.
            Box(
                modifier = Modifier.heightIn(min = 16.dp)
                    .clip(AppShapes.tag)
                    .background(SellEquityBackground)
                    .padding(horizontal = AppSpacing.compact),
                contentAlignment = Alignment.Center,
            ) {
                // Shown even when the benefit is 0.0, because the caller's map default falls back
                // to zero.
                Text(
                    text = "权益 +${fmt2(benefit)}",
                    style = AppTypography.assistLabel,
                    color = SellEquity,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // Bordered input row: label at the start, the editable field filling the middle, and the
        // unit at the end.
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 42.dp)
                .border(AppBorders.standard, SellDivider, AppShapes.tag)
                .padding(horizontal = AppSpacing.large)
                .testTag("sell_metal_weight_field"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Field label.
            Text(
                text = "出售克重",
                style = AppTypography.inlineAmount,
                color = wTextDark,
                fontWeight = FontWeight.Medium,
            )
            // Gap between the label and the field.
            Spacer(Modifier.width(AppSpacing.medium))
            // The Box stacks the placeholder under the text field. Both are end-aligned, so the
            // hint sits where typed digits will appear.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The placeholder exists only while the input is empty, since BasicTextField draws
                // no hint of its own.
                if (weightInput.isEmpty()) {
                    Text(
                        "请输入克重",
                        style = AppTypography.inlineAmount,
                        color = wTextHint,
                        lineHeight = AppTypography.inlineAmount.lineHeight,
                    )
                }
                // Edits are not applied directly but sent to onWeightChange, so the caller's
                // filter decides what the field shows.
                BasicTextField(
                    value = weightInput,
                    onValueChange = onWeightChange,
                    modifier = Modifier.fillMaxWidth().testTag("sell_metal_weight_input"),
                    textStyle = AppTypography.inlineAmount.copy(color = wTextDark, fontWeight = FontWeight.Normal, textAlign = TextAlign.End),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    cursorBrush = SolidColor(wGold),
                )
            }
            // Gap before the unit label.
            Spacer(Modifier.width(AppSpacing.small))
            // Unit label for the weight.
            Text("克", style = AppTypography.inlineAmount, color = wTextDark, fontWeight = FontWeight.Medium)
        }

        // Empty input always evaluates as Missing, but the message is held back until the user
        // types something.
        if (weightInput.isNotBlank() && evaluation.issue != null) {
            Text(
                text = when (evaluation.issue) {
                    SellWeightIssue.ExceedsBalance -> "余料不足，当前可售 ${fmt3(available)}克"
                    SellWeightIssue.TooPrecise -> "最多输入三位小数"
                    SellWeightIssue.BelowMinimum -> "${metalName}最低${fmtWeightTrim(minimum)}g起出售"
                    SellWeightIssue.Missing -> "请输入有效克重"
                },
                style = AppTypography.assistLabel,
                color = SellAccent,
            )
        }

        // Footer row of the card, with the estimated amount on the left and the sellable weight on
        // the right.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 18.dp).padding(top = AppSpacing.tiny),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Shows 0 whenever any issue is present or the price is unknown, following
            // evaluateSellWeight.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = wTextHint, fontWeight = FontWeight.Normal)) { append("预计金额 ") }
                    withStyle(SpanStyle(color = SellAccent, fontWeight = FontWeight.Bold)) { append("¥ ${fmt2(evaluation.estimatedAmount)}") }
                },
                style = AppTypography.hint,
            )
            // Always shows the balance for the current metal, independent of the typed weight.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = wTextHint, fontWeight = FontWeight.Normal)) { append("当前可售克重: ") }
                    withStyle(SpanStyle(color = wTextDark, fontWeight = FontWeight.Bold)) { append("${fmt3(available)}克") }
                },
                style = AppTypography.hint,
            )
        }
    }
}

/**
 * Row showing the current surplus balance, plus a short notice at the end when the typed weight
 * exceeds it.
 */
@Composable
private fun SellSurplusSection(available: Double, insufficient: Boolean) {
    // Section with a heading above a rounded card row.
    Column(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 77.dp)
            .testTag("sell_metal_surplus_section"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Section heading.
        Box(modifier = Modifier.fillMaxWidth().heightIn(min = 17.dp), contentAlignment = Alignment.CenterStart) {
            Text("余料", style = AppTypography.body, color = wTextDark, fontWeight = FontWeight.Bold)
        }
        // Card row holding the icon, the balance text and the optional notice.
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 52.dp)
                .clip(AppShapes.card)
                .background(wCardBg)
                .padding(horizontal = AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            // Round coloured badge behind the icon.
            Box(
                modifier = Modifier.size(20.dp)
                    .clip(AppShapes.circle)
                    .background(Color(0xFFF9CB38)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is tinted white so it shows against the badge. It has no content
                // description, since it is decorative next to the text.
                Image(
                    painter = painterResource(Res.drawable.shop_gold),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
            // The balance value is coloured with the accent, while its label stays dark.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = wTextDark)) { append("当前余料: ") }
                    withStyle(SpanStyle(color = SellAccent)) { append("${fmt3(available)}克") }
                },
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes the leftover width, pushing the notice to the row's end.
            if (insufficient) {
                Spacer(Modifier.weight(1f))
                Text(
                    "余料不足",
                    style = AppTypography.assistLabel,
                    color = wTextHint,
                    lineHeight = AppTypography.assistLabel.lineHeight,
                )
            }
        }
    }
}

/**
 * Bottom bar with the agreement checkbox row and the confirm button. It only forwards taps;
 * validation happens in SellMetalScreen's onConfirm.
 */
@Composable
private fun SellFooter(
    agreed: Boolean,
    priceAvailable: Boolean,
    onToggleAgreement: () -> Unit,
    onShowAgreement: () -> Unit,
    onConfirm: () -> Unit,
) {
    // imePadding lifts the bar above the soft keyboard while the weight field is being edited.
    Column(
        modifier = Modifier.fillMaxWidth()
            .imePadding()
            .background(wCardBg)
            .padding(AppSpacing.medium)
            .testTag("sell_metal_footer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the second text segment opens the agreement. The checkbox toggles agreed directly.
        AppAgreementRow(
            checked = agreed,
            onToggle = onToggleAgreement,
            parts = listOf(
                AppAgreementText("阅读并同意"),
                AppAgreementText("《余料出售协议》", onClick = onShowAgreement),
            ),
            modifier = Modifier.testTag("sell_metal_agreement"),
        )
        // Gap between the agreement row and the button.
        Spacer(Modifier.height(AppSpacing.medium))
        // Enabled depends only on price availability. Agreement and weight problems are still
        // tappable and answered with a toast.
        AppSubmitButton(
            text = "确认出售",
            onClick = onConfirm,
            modifier = Modifier.testTag("sell_metal_confirm"),
            enabled = priceAvailable,
        )
    }
}

/**
 * Accent used for the price, estimated amount, balance figures and validation messages.
 */
private val SellAccent = Color(0xFFE84C3D)
/**
 * Text colour of the benefit tag.
 */
private val SellEquity = Color(0xFF27AE60)
/**
 * Background of the benefit tag.
 */
private val SellEquityBackground = Color(0xFFF0FFF0)
/**
 * Border colour of the weight input row.
 */
private val SellDivider = Color(0xFFF5F5F5)
