/*
 * Draws a fixed 20dp vector icon inside a Box, labelled for accessibility.
 */
package com.garderex.userapp.feature.goldbarlist

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_cart_vector
import userapp.shared.generated.resources.figma_product_back_vector
import kotlin.math.roundToLong

@Composable
private fun BoxScope.BackIcon() {
    // Size is applied before offset, so the icon still takes 20dp in layout while being drawn 6dp
    // further left.
    Image(
        painter = painterResource(Res.drawable.figma_product_back_vector),
        contentDescription = "返回",
        modifier = Modifier.size(20.dp).offset(x = (-6).dp),
    )
}

private const val GOLD_BAR_LIST_DESIGN_WIDTH = 390f

private val PageBg = AppColors.background

private val Gold = AppColors.actionGold

private val TextDark = AppColors.textPrimary

private val TextHint = AppColors.textHint

private val TextSecondary = AppColors.textSecondary

private val PriceOrange = AppColors.price

private val Brown = AppColors.textGold

private val PromoBg = Color(0xFFFFF9E6)

private val Divider = AppColors.divider

private val BadgeRed = Color(0xFFFF3B30)

@Composable
fun GoldBarListScreen(
    viewModel: GoldBarListViewModel,
    onBack: () -> Unit = {},
    onOpenCart: () -> Unit = {},
    onDetail: (Long) -> Unit = {},
    onBuyNow: (checkoutKey: String) -> Unit = {},
    onRequireLogin: () -> Unit = {},
) {
    val stateDelegate = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateDelegate
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(Unit) {
        viewModel.sendEvent(GoldBarListEvent.Load)
        viewModel.effect.collect(GoldBarListEffectCollector(onDetail, onBuyNow, onRequireLogin, snackbarHostState))
    }

    AppPageScaffold(
        title = "实时金价购金",
        pagePath = "gold_bar_list",
        modifier = Modifier.testTag("gold_bar_list"),
        onBack = onBack,
        containerColor = PageBg,
        rightContent = {
            GoldBarCartAction(
                cartCount = state.cartCount,
                onOpenCart = onOpenCart,
            )
        },
        topBarLayout = AppTopBarDefaults.standard48(
            navigationTouchSize = 32.dp,
            navigationIconSize = 20.dp,
        ),
        designWidth = GOLD_BAR_LIST_DESIGN_WIDTH.dp,
        systemBars = AppPageSystemBars(
            minStatusBarHeight = 44.dp,
        ),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(PageBg)) {
            Column(Modifier.fillMaxSize()) {
                GoldBarPromoHeader()
                GoldBarCategoryTabs(
                    categories = state.categories,
                    activeCategoryId = state.activeCategoryId,
                    onSelect = { id -> viewModel.sendEvent(GoldBarListEvent.SelectCategory(id)) },
                )
                PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = { viewModel.sendEvent(GoldBarListEvent.Refresh) },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    Box(Modifier.fillMaxSize()) {
                        when {
                            state.loading ->
                                Text(
                                    "",
                                    modifier = Modifier.align(Alignment.Center),
                                    color = TextHint,
                                    style = AppTypography.hint,
                                )
                            state.products.isEmpty() ->
                                CommonEmptyState(
                                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                                    title = "这里暂时没有商品",
                                )
                            else ->
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(AppSpacing.medium),
                                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                                ) {
                                    items(state.products.size, key = { state.products[it].id }) { index ->
                                        GoldBarItemContent(state.products, index, viewModel, onDetail, stateDelegate)
                                    }
                                }
                        }
                    }
                }
            }
            AppSnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(AppSpacing.medium),
            )
        }
    }
}

@Composable
private fun GoldBarCartAction(
    cartCount: Int,
    onOpenCart: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clickable(onClick = onOpenCart),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(Res.drawable.figma_home_cart_vector),
            contentDescription = "",
            modifier = Modifier.size(22.dp).offset(x = 4.dp),
        )
        if (cartCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-1).dp)
                    .defaultMinSize(minWidth = 14.dp)
                    .heightIn(min = 14.dp)
                    .clip(AppShapes.circle)
                    .background(BadgeRed)
                    .padding(horizontal = AppSpacing.micro),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (cartCount > 99) "99+" else cartCount.toString(),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.assistLabel,
                    letterSpacing = AppTypography.letterSpacing,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun GoldBarPromoHeader() {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .background(PromoBg),
    ) {
        Column(Modifier.padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium)) {
            Text(
                "实时金价购金",
                color = TextDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
                letterSpacing = AppTypography.letterSpacing,
            )
            Spacer(Modifier.height(AppSpacing.tiny))
            Text(
                "价格随行情变动，以下单页为准",
                color = TextHint,
                style = AppTypography.assistLabel,
                letterSpacing = AppTypography.letterSpacing,
            )
        }
        HorizontalDivider(Modifier.align(Alignment.BottomCenter), thickness = AppBorders.divider, color = Gold)
    }
}

@Composable
private fun GoldBarCategoryTabs(
    categories: List<GoldBarCategory>,
    activeCategoryId: Long?,
    onSelect: (Long) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 38.dp)
            .padding(start = AppSpacing.large, top = AppSpacing.medium, end = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        categories.forEach { category ->
            val on = activeCategoryId == category.id
            Column(
                Modifier.clickable { onSelect(category.id) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    category.name,
                    color = if (on) TextDark else TextSecondary,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    style = AppTypography.sectionTitle,
                    letterSpacing = AppTypography.letterSpacing,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    lineHeight = AppTypography.sectionTitle.lineHeight,
                )
                Spacer(Modifier.height(AppSpacing.tiny))
                // 未选中时下划线透明但仍占位
                Box(
                    Modifier
                        .width(16.dp)
                        .height(3.dp)
                        .clip(AppShapes.tag)
                        .background(color = if (on) Gold else Color.Transparent),
                )
            }
        }
    }
}

@Composable
internal fun GoldBarCard(
    product: GoldBarProduct,
    estimateYuan: String,
    onClick: () -> Unit,
    adding: Boolean,
    creating: Boolean,
    cartDisabled: Boolean,
    buyNowDisabled: Boolean,
    onAddToCart: () -> Unit,
    onBuyNow: () -> Unit,
) {
    val cardShape = AppShapes.largeCard
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 146.dp)
            .shadow(AppElevation.medium, cardShape, clip = false, ambientColor = Color(0x05000000), spotColor = Color(0x05000000))
            .clip(cardShape)
            .background(AppColors.surface)
            .padding(AppSpacing.medium),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp)
                .clickable(onClick = onClick),
        ) {
            AsyncImage(
                model = product.imageUrl,
                contentDescription = product.name,
                modifier = Modifier.size(80.dp).clip(AppShapes.image),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(AppSpacing.medium))
            Column(Modifier.weight(1f).heightIn(min = 78.dp)) {
                Text(
                    product.name,
                    color = TextDark,
                    fontWeight = FontWeight.Medium,
                    style = AppTypography.body,
                    letterSpacing = AppTypography.letterSpacing,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(AppSpacing.tiny))
                Row(
                    Modifier.heightIn(min = 22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "",
                        style = AppTypography.hint,
                        color = PriceOrange,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = AppTypography.letterSpacing,
                        modifier = Modifier.alignByBaseline(),
                    )
                    Spacer(Modifier.width(AppSpacing.tiny))
                    Text(
                        "${formatGoldBarEstimate(estimateYuan)}",
                        style = AppTypography.pageTitle,
                        color = PriceOrange,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = AppTypography.letterSpacing,
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(
                    "${fmt2(product.laborFeePerGramYuan)}${fmtWeight(product.weightGrams)}",
                    style = AppTypography.hint,
                    color = TextHint,
                    letterSpacing = AppTypography.letterSpacing,
                    maxLines = 1,
                )
                Spacer(Modifier.height(AppSpacing.micro))
                Text(
                    "${product.stock}",
                    style = AppTypography.assistLabel,
                    color = TextHint,
                    letterSpacing = AppTypography.letterSpacing,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.medium))
        Row(
            Modifier.fillMaxWidth().heightIn(min = 30.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .width(92.dp)
                    .heightIn(min = 30.dp)
                    .clip(AppShapes.pill)
                    .alpha(if (cartDisabled) 0.35f else 1f)
                    .background(AppColors.surface)
                    .border(AppBorders.standard, Gold, AppShapes.pill)
                    .clickable(enabled = !adding && !creating, onClick = onAddToCart),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (adding) "" else "",
                    color = Brown,
                    fontWeight = FontWeight.Medium,
                    style = AppTypography.hint,
                    letterSpacing = AppTypography.letterSpacing,
                )
            }
            Spacer(Modifier.width(AppSpacing.small))
            Box(
                Modifier
                    .width(84.dp)
                    .heightIn(min = 30.dp)
                    .clip(AppShapes.pill)
                    .background(if (buyNowDisabled) Color(0xFFF2F2F2) else Gold)
                    .clickable(enabled = !buyNowDisabled && !adding && !creating, onClick = onBuyNow),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (creating) "" else "",
                    color = if (buyNowDisabled) TextHint else TextDark,
                    fontWeight = FontWeight.Medium,
                    style = AppTypography.hint,
                    letterSpacing = AppTypography.letterSpacing,
                )
            }
        }
    }
}

private fun fmt2(v: Double): String {
    val x = (v * 100).roundToLong()
    return "${x / 100}.${(x % 100).toString().padStart(2, '0')}"
}

private fun fmtWeight(w: Double): String = w.toLong().takeIf { w == it.toDouble() }?.toString() ?: w.toString().trimEnd('0').trimEnd(*charArrayOf())

/**
 * 整数部分按千分位分组，小数最多保留两位（截断，不四舍五入）。
 * 无法解析时原样返回。
 */
fun formatGoldBarEstimate(value: String): String {
    val raw = value.trim().replace(",", "")
    if (raw.isEmpty()) return value
    val sign = when (raw.firstOrNull()) {
        '+' -> "+"
        '-' -> "-"
        else -> ""
    }
    val body = if (sign.isNotEmpty()) raw.drop(1) else raw
    val parts = body.split(*charArrayOf())
    if (parts.size > 2 || parts[0].isEmpty() || parts.any { it.any { ch -> ch !in '0'..'9' } }) return value
    val intRaw = parts[0].trimStart('0').ifEmpty { "0" }
    val intFmt = intRaw.reversed().chunked(3).joinToString(",").reversed()
    val decimals = parts.getOrElse(1) { "" }.take(2).trimEnd('0')
    return sign + intFmt + if (decimals.isNotEmpty()) ".$decimals" else ""
}
