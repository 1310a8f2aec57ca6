/*
 * Renders a bottom-sheet popup for picking a product's spec combination and quantity, showing a
 * live total price and one action button. BuyNowPopup derives stock, price, weight and balance
 * figures from the product and the selected attribute value, then passes them down to the spec
 * chips, the quantity stepper and ConfirmButton. The caller owns all state: selection, quantity,
 * balance and submit flags come in as parameters, and every change goes back out through the
 * callbacks. isValueOutOfStock checks a candidate value against the comma-joined combination keys
 * in productValue, so chips can be disabled per dimension. Nothing is stored between
 * recompositions.
 */
package com.garderex.userapp.feature.product

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductAttrValue
import com.garderex.userapp.domain.model.fixedPriceTotal
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_product_spec_close_vector

/**
 * Colours for this sheet; several alias AppColors entries so they follow the theme, while the rest
 * are fixed literals.
 */
private val Overlay = Color(0x9E000000)
private val SheetBg = AppColors.surface
private val PriceRed = Color(0xFFF04834)
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val Gold = AppColors.actionGold
private val SpecBg = Color(0xFFF5F5F7)
private val SpecActive = AppColors.actionGold
private val StepBg = Color(0xFFF5F5F7)
private val DisabledBg = Color(0xFFF8F8F8)
private val DisabledText = AppColors.textDisabled

@Composable
fun BuyNowPopup(
    product: Product,
    selectedAttrKey: String,
    selectedAttrValue: ProductAttrValue?,
    quantity: Int,
    accountBalance: Double,
    isCartMode: Boolean,
    confirmText: String = "确定",
    isSubmitting: Boolean = false,
    isBalanceRefreshing: Boolean = false,
    onSelectAttr: (dimIndex: Int, value: String) -> Unit,
    onQuantityChange: (Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onBuyMaterial: () -> Unit = {},
) {
    // When a spec value is selected, its weight, per-gram price, additional amount and fixed price
    // replace the product-level ones below; with no selection the product fields apply.
    val availableStock = selectedPurchaseStock(product, selectedAttrValue)
    val isFixed = product.pricingMode.isFixed
    val unitWeight = if (selectedAttrValue != null) selectedAttrValue.weight else product.weightGrams
    val requiredWeight = unitWeight * quantity
    // Checked only for non-fixed pricing with a positive metalType; e.g. weight 3.5 and quantity 2
    // need 7.0, so a balance of 6 is insufficient.
    val insufficientBalance =
        !isFixed && product.metalType > 0 && accountBalance < requiredWeight
    // The product-level value is divided by 100 for display, so a stored 1250 shows as 12.50 per
    // gram; a spec's price is used as it stands.
    val displayPricePerGram = if (selectedAttrValue != null) selectedAttrValue.price else product.laborCostPerGram.fen / 100.0
    val additionalAmount = if (selectedAttrValue != null) selectedAttrValue.additionalAmount else product.additionalAmount.fen / 100.0
    // A spec's fixed unit price counts only when its value is above zero; otherwise the product's
    // storePrice is used.
    val specFixedUnitPrice = if (selectedAttrValue != null) {
        selectedAttrValue.fixedUnitPrice.takeIf { it.fen > 0L } ?: product.storePrice
    } else {
        product.storePrice
    }
    // Non-fixed totals are (weight × per-gram price + additional) × quantity, e.g. (3.5 × 12.5 +
    // 20) × 2 = 127.5, shown to two places; a spec's own formatTotal takes precedence when it
    // returns non-null.
    val totalPrice = if (isFixed) {
        fixedPriceTotal(specFixedUnitPrice.fen, quantity).formatYuan()
    } else if (selectedAttrValue != null) {
        selectedAttrValue.formatTotal(quantity)
            ?: formatFixed(((unitWeight * displayPricePerGram + additionalAmount) * quantity), 2)
    } else {
        formatFixed(((unitWeight * displayPricePerGram + additionalAmount) * quantity), 2)
    }
    // A blank spec image falls back to the product image, just as a null one does.
    val displayImage = selectedAttrValue?.image?.ifBlank { null } ?: product.imageUrl

    // Tapping the dimmed backdrop dismisses the popup.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Overlay)
            .noRippleClickable(onClick = onDismiss),
    ) {
        // The empty no-ripple click on the sheet consumes taps inside it, so they never reach the
        // backdrop and close the popup.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .shadow(24.dp, shape = AppShapes.bottomSheet, clip = false)
                .clip(AppShapes.bottomSheet)
                .background(SheetBg)
                .noRippleClickable { }
                .navigationBarsPadding()
                .padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.section),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("选择规格", fontWeight = FontWeight.SemiBold, color = TextDark, style = AppTypography.pageTitle)
                Image(
                    painter = painterResource(Res.drawable.figma_product_spec_close_vector),
                    contentDescription = "关闭",
                    modifier = Modifier
                        .size(24.dp)
                        .noRippleClickable(onClick = onDismiss),
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                AsyncImage(
                    model = displayImage,
                    contentDescription = null,
                    modifier = Modifier
                        .size(88.dp)
                        .clip(AppShapes.image)
                        .background(Color(0xFFF1F3F8)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.width(AppSpacing.medium))
                Column(modifier = Modifier.padding(top = AppSpacing.tiny)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("¥", color = PriceRed, fontWeight = FontWeight.Bold, style = AppTypography.symbol)
                        Spacer(modifier = Modifier.width(AppSpacing.micro))
                        Text(totalPrice, fontWeight = FontWeight.ExtraBold, color = PriceRed, style = AppTypography.keyData)
                    }
                    Spacer(modifier = Modifier.height(AppSpacing.small))
                    // Fixed-price products show one label in place of the per-gram and per-item
                    // fee breakdown.
                    if (isFixed) {
                        Text("一口价", color = TextGray, style = AppTypography.hint)
                    } else {
                        Row(verticalAlignment = Alignment.Top) {
                            Text("工费 ¥${formatFixed(displayPricePerGram, 2)}/g", color = TextGray, style = AppTypography.hint)
                            Spacer(modifier = Modifier.width(AppSpacing.small))
                            Text("附加费 ¥${formatFixed(additionalAmount, 2)}/件", color = TextGray, style = AppTypography.hint)
                        }
                    }
                }
            }
            HorizontalDivider(thickness = AppBorders.divider, color = AppColors.divider)
            // The spec and quantity area is capped at 220dp and scrolls, so products with many
            // dimensions keep the button on screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
            ) {
                // With no attribute dimensions, a single always-selected default chip stands in;
                // it is disabled when stock is zero or below, and tapping it does nothing.
                if (product.productAttr.isEmpty()) {
                    SpecTitleRow(title = "规格", accountBalance = accountBalance, showBalance = !isFixed && product.metalType > 0)
                    SpecChip(
                        text = "默认",
                        selected = true,
                        enabled = availableStock > 0,
                        onClick = { },
                    )
                } else {
                    // The balance hint appears only on the first dimension's title so it is shown
                    // once.
                    product.productAttr.forEachIndexed { dimIndex, attrDef ->
                        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                            SpecTitleRow(
                                title = attrDef.attrName,
                                accountBalance = accountBalance,
                                showBalance = !isFixed && dimIndex == 0 && product.metalType > 0,
                            )
                            SpecFlowRow(
                                values = attrDef.attrValues,
                                selectedKey = selectedAttrKey,
                                dimIndex = dimIndex,
                                product = product,
                                onSelect = { value -> onSelectAttr(dimIndex, value) },
                            )
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("数量", fontWeight = FontWeight.SemiBold, color = TextDark, style = AppTypography.body)
                    // Negative stock is clamped to zero before it reaches the stepper, which then
                    // blocks increases.
                    PopupQuantityStepper(
                        quantity = quantity,
                        stock = availableStock.coerceAtLeast(0),
                        onQuantityChange = onQuantityChange,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // Button priority: a stock shortfall wins first, then a balance shortfall (outside
                // cart mode only), then the normal confirm; the stock button is disabled, so its
                // onConfirm never fires.
                if (!hasSufficientPurchaseStock(product, selectedAttrValue, quantity)) {
                    ConfirmButton(
                        text = if (availableStock <= 0) "已售罄" else "库存不足",
                        enabled = false,
                        onClick = onConfirm,
                    )
                } else if (insufficientBalance && !isCartMode) {
                    // The shortfall button calls onBuyMaterial rather than onConfirm and stays
                    // disabled while the balance refreshes.
                    ConfirmButton(
                        text = if (isBalanceRefreshing) "余额刷新中..." else "余料不足 去买料",
                        enabled = !isBalanceRefreshing,
                        textColor = Color.White,
                        onClick = onBuyMaterial,
                    )
                } else {
                    // Disabled while submitting, which blocks repeat confirms.
                    ConfirmButton(
                        text = if (isSubmitting) "提交中..." else confirmText,
                        enabled = !isSubmitting,
                        onClick = onConfirm,
                    )
                }
            }
        }
    }
}

/**
 * Full-width pill button; when disabled it uses a grey background and the clickable is off, so
 * onClick never fires.
 */
@Composable
private fun ConfirmButton(
    text: String,
    enabled: Boolean,
    textColor: Color = TextDark,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(AppShapes.pill)
            .background(if (enabled) Gold else Color(0xFFCCCCCC))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, fontWeight = FontWeight.Bold, color = textColor, style = AppTypography.button)
    }
}

/**
 * Title row for a spec dimension, optionally followed by the account balance in grams.
 */
@Composable
private fun SpecTitleRow(title: String, accountBalance: Double, showBalance: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontWeight = FontWeight.SemiBold, color = TextDark, style = AppTypography.sectionTitle)
        if (showBalance) Text("账户余料：${formatBalance(accountBalance)}g", color = TextGray, style = AppTypography.hint)
    }
}

/**
 * A chip that is selected but disabled gets the disabled background, not the active one, so an
 * out-of-stock selection never looks active.
 */
@Composable
private fun SpecChip(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val bg = when {
        selected && enabled -> SpecActive
        enabled -> SpecBg
        else -> DisabledBg
    }
    Box(
        modifier = Modifier
            .clip(AppShapes.pill)
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = AppSpacing.section, vertical = AppSpacing.small),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (enabled) TextDark else DisabledText, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, style = AppTypography.body) }
}

/**
 * Lays out one dimension's values as chips, marking which is selected and which are out of stock.
 */
@Composable
private fun SpecFlowRow(
    values: List<String>,
    selectedKey: String,
    dimIndex: Int,
    product: Product,
    onSelect: (String) -> Unit,
) {
    // The selected key is a comma-joined list with one part per dimension, so the part at dimIndex
    // is this row's current choice; a blank key selects nothing.
    val selectedParts = if (selectedKey.isBlank()) emptyList() else selectedKey.split(",")
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        // Each chip is re-checked against the other dimensions' current choices, so availability
        // changes as the user picks values elsewhere.
        values.forEach { value ->
            val selected = selectedParts.getOrNull(dimIndex) == value
            val outOfStock = isValueOutOfStock(dimIndex, value, selectedKey, product)
            SpecChip(
                text = if (outOfStock) "$value 缺货" else value,
                selected = selected,
                enabled = !outOfStock,
                onClick = { onSelect(value) },
            )
        }
    }
}

/**
 * Returns true when no combination holding this value at dimIndex has stock above zero. Other
 * dimensions' current non-blank choices narrow the search first. For example, with keys Red,S at
 * stock 0 and Red,M at stock 3, and current key Blue,S, Red at dimension 0 is checked only against
 * Red,S and is reported out of stock.
 */
fun isValueOutOfStock(
    dimIndex: Int,
    value: String,
    currentKey: String,
    product: Product,
): Boolean {
    // With no combinations at all, every value counts as out of stock.
    if (product.productValue.isEmpty()) return true
    // Each key is split on commas, so part N is the value for dimension N; the key strings are
    // rebuilt from these parts below for the stock lookup.
    val keyParts = product.productValue.keys.map { it.split(",") }

    val selectedParts = if (currentKey.isBlank()) emptyList() else currentKey.split(",")
    // Maps each other dimension index to its chosen value; this row's own index and blank parts
    // are skipped, so they add no constraint.
    val selectedOthers = selectedParts.mapIndexedNotNull { index, part ->
        if (index == dimIndex || part.isBlank()) null else index to part
    }.toMap()

    // A key shorter than a constrained dimension yields null from getOrNull and therefore never
    // matches.
    val constrained = keyParts.filter { parts ->
        parts.getOrNull(dimIndex) == value &&
            selectedOthers.all { (dim, selectedValue) -> parts.getOrNull(dim) == selectedValue }
    }
    if (constrained.isNotEmpty()) {
        // Finds the original key whose split equals these parts; a missing entry or null stock
        // counts as zero.
        return constrained.none { parts ->
            val key = product.productValue.keys.first { it.split(",") == parts }
            (product.productValue[key]?.stock ?: 0) > 0
        }
    }

    // No combination matches the other selected values; judge the value by all combinations containing it.
    return keyParts.filter { parts -> parts.getOrNull(dimIndex) == value }
        .none { parts ->
            val key = product.productValue.keys.first { it.split(",") == parts }
            (product.productValue[key]?.stock ?: 0) > 0
        }
}

/**
 * Steps quantity by one between 1 and stock; the buttons stay tappable when at a limit but call
 * back only when the change is allowed.
 */
@Composable
private fun PopupQuantityStepper(quantity: Int, stock: Int, onQuantityChange: (Int) -> Unit) {
    val canDecrease = quantity > 1
    // Zero stock disables increase even at quantity 1, so quantity can never be raised past the
    // available stock.
    val canIncrease = stock > 0 && quantity < stock
    Row(modifier = Modifier.clip(AppShapes.tag).background(StepBg), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(28.dp).noRippleClickable { if (canDecrease) onQuantityChange(quantity - 1) }, contentAlignment = Alignment.Center) {
            Text("-", color = if (canDecrease) TextDark else DisabledText, style = AppTypography.symbol)
        }
        Box(modifier = Modifier.width(40.dp).heightIn(min = 28.dp).background(AppColors.surface), contentAlignment = Alignment.Center) {
            Text(quantity.toString(), color = TextDark, fontWeight = FontWeight.SemiBold, style = AppTypography.body)
        }
        Box(modifier = Modifier.size(28.dp).noRippleClickable { if (canIncrease) onQuantityChange(quantity + 1) }, contentAlignment = Alignment.Center) {
            Text("+", color = if (canIncrease) TextDark else DisabledText, style = AppTypography.symbol)
        }
    }
}

/**
 * Whole balances print with no decimals; others are formatted to three places with trailing zeros
 * and any trailing dot removed, e.g. 12.500 becomes 12.5.
 */
private fun formatBalance(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else formatFixed(v, 3).trimEnd('0').trimEnd('.')

/**
 * Clickable with no visual indication; the interaction source is remembered per call site, so this
 * must run inside composition.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    return clickable(interactionSource = source, indication = null, onClick = onClick)
}
