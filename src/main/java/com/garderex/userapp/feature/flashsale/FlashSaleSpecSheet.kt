/*
 * Renders a full-screen dialog whose bottom sheet lets the user pick one flash-sale product
 * combination, set a quantity and confirm or go buy material. FlashSaleSpecSheet holds no state of
 * its own. The selection key, the resolved selected value, the quantity, the balance and the
 * submit flags all come from the caller, and every tap goes back out through callbacks, so the
 * caller must rebuild the key and value after each onSelectAttr. The option chips call
 * isValueOutOfStock, which matches the comma-joined keys of product.productValue against the
 * comma-joined selectedAttrKey by position, one part per productAttr dimension.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleAttrValue
import com.garderex.userapp.domain.model.FlashSaleProduct
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.ms_close

/**
 * Palette used only by this sheet; the two gradients colour the action button in its normal and
 * insufficient-balance states.
 */
private val SheetGold = Color(0xFFF8C006)
private val SheetGoldLight = Color(0xFFFEF2CD)
private val SheetText = AppColors.textBody
private val SheetGray = AppColors.textSecondary
private val SheetWhite = Color.White
private val SheetRed = Color(0xFFD21525)
private val SheetLine = Color(0xFF979797)
private val SheetDisabled = Color(0xFFCCCCCC)
private val SheetButton = Brush.horizontalGradient(listOf(Color(0xFFF8C008), Color(0xFFFFE079)))
private val SheetDisabledButton = Brush.horizontalGradient(listOf(Color(0xFFD6B445), Color(0xFFF9D972)))

/**
 * Builds the sheet from caller-held state: selectedAttrKey is comma-joined with one part per
 * productAttr index, onSelectAttr reports the dimension index and the chosen option, and
 * onCartNumChange receives a delta of -1 or +1 while onCartNumSet receives a typed value. A null
 * selectedAttrValue counts as zero stock, which disables both the plus button and the action
 * button, and it shows a total of zero.
 */
@Composable
fun FlashSaleSpecSheet(
    product: FlashSaleProduct,
    selectedAttrKey: String,
    selectedAttrValue: FlashSaleAttrValue?,
    cartNum: Int,
    accountBalance: Double,
    isBalanceInsufficient: Boolean,
    isSubmitting: Boolean,
    onClose: () -> Unit,
    onSelectAttr: (dimensionIndex: Int, option: String) -> Unit,
    onCartNumChange: (delta: Int) -> Unit,
    onCartNumSet: (value: Int) -> Unit,
    onConfirm: () -> Unit,
    onBuyMaterial: () -> Unit,
) {
    // Turning off the platform default width lets the backdrop Box fill the whole window instead
    // of a centred dialog box.
    AppDialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Tapping the dimmed backdrop outside the sheet calls onClose; bottom-centre alignment
        // pins the sheet to the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x73000000))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The sheet has a fixed height, so the option list below is capped and scrolls, and
            // the weighted spacer pushes the action button to the bottom.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(440.dp)
                    .clip(AppShapes.bottomSheet)
                    .background(SheetWhite)
                    // Swallows taps on the sheet so they don't reach the dismissing backdrop.
                    .noRippleClick { }
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SheetTitle(onClose)
                SheetProductInfo(product, selectedAttrValue, cartNum)
                Spacer(Modifier.height(AppSpacing.large))
                // The height cap plus verticalScroll keeps the quantity row and action button on
                // screen however many attributes or options the product has.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 250.dp)
                        .padding(horizontal = AppSpacing.large)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With no attribute dimensions only the balance line is shown, right-aligned,
                    // and only for products whose goldsType is above zero.
                    if (product.productAttr.isEmpty()) {
                        Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.medium), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                            if (product.goldsType > 0) Text("账户余料：${formatBalance(accountBalance)}g", color = SheetText, style = AppTypography.body)
                        }
                        HorizontalDivider(color = SheetLine, thickness = AppBorders.hairline)
                    } else {
                        // The loop index is the position of this dimension inside the comma-joined
                        // key; the balance appears beside the first attribute name only.
                        product.productAttr.forEachIndexed { index, def ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(def.attrName, color = SheetText, style = AppTypography.body)
                                if (index == 0 && product.goldsType > 0) {
                                    Text("账户余料：${formatBalance(accountBalance)}g", color = SheetText, style = AppTypography.body)
                                }
                            }
                            Spacer(Modifier.height(AppSpacing.small))
                            // The lambda captures index so the caller learns which dimension
                            // changed, not just the option text.
                            SpecOptions(def.attrValues, selectedAttrKey, index, product) { onSelectAttr(index, it) }
                            HorizontalDivider(modifier = Modifier.padding(top = AppSpacing.large, bottom = AppSpacing.large), thickness = AppBorders.hairline, color = SheetLine)
                        }
                    }
                }
                // Stock falls back to zero when nothing is selected, so the quantity can't be
                // raised past it.
                QuantityRow(cartNum, selectedAttrValue?.stock ?: 0, onCartNumChange, onCartNumSet)
                // The weight takes up whatever height the fixed sheet has left over.
                Spacer(Modifier.weight(1f))
                SheetAction((selectedAttrValue?.stock ?: 0) > 0, isBalanceInsufficient, isSubmitting, onConfirm, onBuyMaterial)
            }
        }
    }
}

@Composable
private fun SheetTitle(onClose: () -> Unit) {
    // The title stays centred regardless of the close button, whose 48dp box gives a larger touch
    // target than the 16dp icon.
    Box(Modifier.fillMaxWidth().heightIn(min = 50.dp)) {
        Text("选择规格", modifier = Modifier.align(Alignment.Center), color = SheetText, style = AppTypography.pageTitle)
        Box(modifier = Modifier.align(Alignment.CenterEnd).size(48.dp).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
            Image(painter = painterResource(Res.drawable.ms_close), contentDescription = "\u5173\u95ed", modifier = Modifier.size(16.dp))
        }
    }
}

@Composable
private fun SheetProductInfo(product: FlashSaleProduct, value: FlashSaleAttrValue?, cartNum: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selected value's image is used only when it is non-null and non-blank; otherwise the
        // product image is shown.
        AsyncImage(
            model = value?.image?.takeIf { it.isNotBlank() } ?: product.image,
            contentDescription = product.storeName,
            modifier = Modifier.size(82.dp).clip(AppShapes.image).border(AppBorders.hairline, Color(0xFFF1F3F8), AppShapes.image),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(AppSpacing.small))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                Text("\u00a5", color = SheetRed, style = AppTypography.symbol, fontWeight = FontWeight.Bold)
                // The shown total is the unit total times the quantity, e.g. a calcTotalPrice of
                // 12.5 with cartNum 3 gives formatMoney(37.5); with no selection it shows
                // formatMoney(0.0).
                Text(formatMoney((value?.calcTotalPrice() ?: 0.0) * cartNum), color = SheetRed, style = AppTypography.keyData, fontWeight = FontWeight.Bold)
            }
            // The breakdown of price and additionalAmount only exists once a combination is
            // resolved.
            if (value != null) {
                Row(Modifier.padding(top = AppSpacing.tiny), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text("\u5de5\u8d39\u00a5${formatMoney(value.price)}/g", color = SheetText, style = AppTypography.hint)
                    Spacer(Modifier.width(AppSpacing.small))
                    Text("\u9644\u52a0\u8d39\u00a5${formatMoney(value.additionalAmount)}/\u4ef6", color = SheetText, style = AppTypography.hint)
                }
            }
        }
    }
}

@Composable
private fun SpecOptions(options: List<String>, selectedKey: String, dimensionIndex: Int, product: FlashSaleProduct, onSelect: (String) -> Unit) {
    // Splitting the key once gives each chip its own dimension's selected part by index.
    val selectedParts = selectedAttrKeyParts(selectedKey)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        options.forEach { option ->
            val selected = selectedParts.getOrNull(dimensionIndex) == option
            // Out-of-stock chips are both restyled and made unclickable, so onSelect never fires
            // for them.
            val outOfStock = isValueOutOfStock(dimensionIndex, option, selectedKey, product)
            val enabled = !outOfStock
            // Selection wins over out-of-stock in the colour choice, so a currently selected value
            // that has run out still shows as selected.
            Box(
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .clip(AppShapes.tag)
                    .background(if (selected) SheetGold else if (outOfStock) Color(0xFFF8F8F8) else SheetGoldLight)
                    .clickable(enabled = enabled) { onSelect(option) }
                    .padding(horizontal = 33.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        option,
                        color = if (selected) SheetWhite else if (outOfStock) SheetDisabled else SheetText,
                        style = AppTypography.body,
                    )
                    // Out-of-stock chips get an extra short label after the option text.
                    if (outOfStock) {
                        Spacer(Modifier.width(AppSpacing.micro))
                        Text("\u7f3a\u8d27", color = Color(0xFFFF4444), style = AppTypography.assistLabel)
                    }
                }
            }
        }
    }
}

@Composable
private fun QuantityRow(cartNum: Int, stock: Int, onChange: (Int) -> Unit, onSet: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("\u5151\u6362\u6570\u91cf", color = SheetGray, style = AppTypography.body)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Minus is disabled at 1, so the stepper never sends a delta that would take the
            // quantity below 1.
            StepButton("-", enabled = cartNum > 1) { onChange(-1) }
            Spacer(Modifier.width(AppSpacing.small))
            Box(Modifier.width(53.dp).heightIn(min = 24.dp).background(Color(0xFFF3F5F7)), contentAlignment = Alignment.Center) {
                // The field always shows cartNum; input that doesn't parse as an Int, including an
                // empty field, is dropped, so the text reverts on the next recomposition. Parsed
                // values go to onSet unclamped, including 0 or values above stock.
                BasicTextField(
                    value = cartNum.toString(),
                    onValueChange = { input -> input.toIntOrNull()?.let(onSet) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = AppTypography.body.copy(textAlign = TextAlign.Center, color = SheetText, lineHeight = AppTypography.proportionalLineHeight),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            Spacer(Modifier.width(AppSpacing.small))
            // Plus needs stock and a quantity below it, e.g. stock 5 with cartNum 5 disables it.
            StepButton("+", enabled = stock > 0 && cartNum < stock) { onChange(1) }
        }
    }
}

@Composable
private fun StepButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled button both ignores taps and greys its label, so the look follows the enabled
    // flag.
    Box(
        modifier = Modifier
            .sizeIn(minWidth = 22.dp, minHeight = 22.dp)
            .clip(AppShapes.tag)
            .background(SheetWhite)
            .border(AppBorders.hairline, Color(0xFFE0E0E0), AppShapes.tag)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) SheetText else SheetDisabled, style = AppTypography.button)
    }
}

@Composable
private fun SheetAction(hasStock: Boolean, isBalanceInsufficient: Boolean, isSubmitting: Boolean, onConfirm: () -> Unit, onBuyMaterial: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large, vertical = AppSpacing.large), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Taps are blocked without stock or while submitting; when clickable, an insufficient
        // balance routes the tap to onBuyMaterial instead of onConfirm, and the gradient switches
        // with the same flag.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(AppShapes.pill)
                .background(if (isBalanceInsufficient) SheetDisabledButton else SheetButton)
                .clickable(
                    enabled = hasStock && !isSubmitting,
                    onClick = if (isBalanceInsufficient) onBuyMaterial else onConfirm,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = when {
                    !hasStock -> "\u5df2\u552e\u7f44"
                    isBalanceInsufficient -> "\u4f59\u6599\u4e0d\u8db3 \u65e0\u6cd5\u5151\u6362"
                    isSubmitting -> "\u63d0\u4ea4\u4e2d..."
                    else -> "\u786e\u5b9a"
                },
                color = if (isBalanceInsufficient) SheetWhite else SheetText,
                style = AppTypography.button,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * A blank key becomes an empty list rather than a list holding one empty string, so no dimension
 * looks selected.
 */
private fun selectedAttrKeyParts(key: String) = if (key.isBlank()) emptyList() else key.split(",")

/**
 * Decides whether an option in one dimension can't be bought given the other dimensions' current
 * choices. With keys "Red,S" at stock 0 and "Red,M" at stock 3 and the current key "Red,S",
 * checking "M" at index 1 matches only "Red,M" and returns false, while "S" matches only "Red,S"
 * and returns true. A key with no productValue entry counts as zero stock, and a product with no
 * combinations never reports out of stock.
 */
fun isValueOutOfStock(dimIndex: Int, value: String, currentKey: String, product: FlashSaleProduct): Boolean {
    if (product.productValue.isEmpty()) return false
    // This dimension's own pick is dropped so it doesn't rule out its alternatives, and blank
    // parts are dropped because they mean nothing is chosen there yet.
    val selected = selectedAttrKeyParts(currentKey).mapIndexed { index, item -> index to item }.filter { it.first != dimIndex && it.second.isNotBlank() }.toMap()
    val matched = product.productValue.keys.filter { key ->
        val parts = key.split(",")
        parts.getOrNull(dimIndex) == value && selected.all { (index, selectedValue) -> parts.getOrNull(index) == selectedValue }
    }
    // With matching combinations, the value is out of stock only if none of them has positive
    // stock.
    if (matched.isNotEmpty()) return matched.none { (product.productValue[it]?.stock ?: 0) > 0 }
    // No combination fits the other selections; judge the value across all its combinations.
    val broad = product.productValue.keys.filter { key -> key.split(",").getOrNull(dimIndex) == value }
    // If no key carries this value at this index, the list is empty and all() returns true, so the
    // option is shown as out of stock.
    return broad.all { (product.productValue[it]?.stock ?: 0) <= 0 }
}

/**
 * Whole numbers print without decimals, e.g. 12.0 becomes "12"; other values trim trailing zeros
 * and then a trailing dot from toString, e.g. 2.5 stays "2.5".
 */
private fun formatBalance(value: Double): String = if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString().trimEnd('0').trimEnd('.')

/**
 * Remembers one interaction source per call site and passes a null indication, so the click is
 * handled without any ripple or visual feedback.
 */
@Composable
private fun Modifier.noRippleClick(onClick: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    return clickable(interactionSource = source, indication = null, onClick = onClick)
}
