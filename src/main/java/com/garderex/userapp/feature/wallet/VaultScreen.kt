/*
 * Renders the wallet page: a header with the cash balance and recharge, withdraw and records
 * actions, then an asset note, per-metal holdings and a row of quick-service tiles. VaultScreen
 * collects WalletViewModel's UI state, asks for a balance load when it enters composition, and
 * turns the nullable balance into display strings, using "--" for anything not yet present. Those
 * strings and the caller's navigation lambdas are passed down through HeaderContent and
 * MainContent into the private card composables. The cards keep no state of their own, and every
 * tap only calls a lambda that VaultScreen received. The colors and brushes at file level are
 * shared by all the cards.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MetalType

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_wallet_process_vector
import userapp.shared.generated.resources.figma_wallet_sell_vector
import userapp.shared.generated.resources.figma_wallet_shield_vector
import userapp.shared.generated.resources.figma_wallet_store_vector
import userapp.shared.generated.resources.figma_wallet_transfer_vector
import userapp.shared.generated.resources.figma_wallet_withdraw_metal_vector
import userapp.shared.generated.resources.vault_metal_ag
import userapp.shared.generated.resources.vault_metal_au
import userapp.shared.generated.resources.vault_metal_pt

/**
 * Page-wide palette shared by the header, the cards and the system bars, so a change here recolors
 * every section that uses it.
 */
private val VaultPageBg = AppColors.background
private val VaultCardBg = Color.White
private val VaultGold = AppColors.actionGold
private val VaultTextDark = AppColors.textPrimary
private val VaultTextHint = AppColors.textHint
private val VaultTipText = AppColors.textGold
/**
 * Color for the per-metal gram amounts in MetalCard, kept apart from the theme text colors.
 */
private val VaultValue = Color(0xFFE84C3D)
/**
 * Top-to-bottom gradient passed to the scaffold as its background brush, so it sits behind the
 * transparent top bar.
 */
private val VaultNavBrush = Brush.verticalGradient(
    listOf(Color(0xFF14110C), Color(0xFF19140D)),
)
/**
 * Three-stop gradient painted behind the balance card. The middle stop at 0.595 moves the color
 * change below the halfway point of the header.
 */
private val VaultHeaderBrush = Brush.verticalGradient(
    colorStops = arrayOf(
        0f to Color(0xFF19140D),
        0.595f to Color(0xFF2B1E12),
        1f to Color(0xFF44321A),
    ),
)

/**
 * Picks a smaller font as the formatted balance string gets longer, so the single clipped line in
 * HeaderContent keeps its digits. It counts characters, so separators and the decimal point count
 * too. For example "12,345.67" has 9 characters and gets largeAmount, "1,234,567.89" has 12 and
 * gets keyData, and anything of 13 or more gets pageTitle. The "--" placeholder has 2 characters
 * and takes the largest size.
 */
internal fun vaultBalanceFontSize(value: String): TextUnit = when {
    value.length <= 9 -> AppTypography.largeAmount.fontSize
    value.length <= 12 -> AppTypography.keyData.fontSize
    else -> AppTypography.pageTitle.fontSize
}

/**
 * Entry composable for the wallet page; every callback defaults to a no-op, so a caller can wire
 * only the actions it handles.
 */
@Composable
fun VaultScreen(
    viewModel: WalletViewModel,
    onBack: () -> Unit = {},
    onRecharge: () -> Unit = {},
    onWithdraw: () -> Unit = {},
    onRecords: () -> Unit = {},
    onStockRecords: () -> Unit = {},
    onStoreGold: () -> Unit = {},
    onSell: () -> Unit = {},
    onWithdrawMetal: () -> Unit = {},
    onProcess: () -> Unit = {},
    onTransferGold: () -> Unit = {},
) {
    // Lifecycle-aware collection, so state updates are only observed while the owner is at least
    // started; each new state recomposes the strings below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on Unit, the load event is sent once each time the screen enters composition, not on
    // every recomposition. Leaving and coming back sends it again.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(WalletEvent.LoadBalance)
    }
    // WalletStatusBarEffect is asked for light status bar icons while this page is shown.
    WalletStatusBarEffect(darkBackground = true)

    // A null balance gives the "--" placeholder instead of an empty or zero amount, so the header
    // reads as not loaded.
    val balance = state.balance?.cashBalance?.formatYuan() ?: "--"
    // The grams map is looked up per metal; a null balance and a missing key both fall through to
    // "--" in the lines below.
    val metalDisplay = state.balance?.metalDisplayGrams
    val gold = metalDisplay?.get(MetalType.GOLD) ?: "--"
    val platinum = metalDisplay?.get(MetalType.PLATINUM) ?: "--"
    val silver = metalDisplay?.get(MetalType.SILVER) ?: "--"

    // The scaffold gets a transparent top bar over VaultNavBrush, while the content area uses the
    // page background. The layout constants come from VaultLayout.
    AppPageScaffold(
        title = "钱包",
        pagePath = "vault",
        modifier = Modifier.testTag("vault_screen"),
        onBack = onBack,
        colors = AppTopBarDefaults.colors(
            containerColor = Color.Transparent,
            titleColor = Color(0xFFFFFDF0),
            navigationIconColor = Color.White,
        ),
        backgroundBrush = VaultNavBrush,
        containerColor = VaultPageBg,
        topBarLayout = AppTopBarDefaults.standard44(
            titleFontSize = AppTypography.pageTitle.fontSize,
            titleLineHeight = AppTypography.pageTitle.lineHeight,
            titleFontWeight = FontWeight.Bold,
            horizontalPadding = 24.dp,
            navigationIconSize = 24.dp,
        ),
        designWidth = VaultLayout.DesignWidth,
        systemBars = AppPageSystemBars(
            statusBarColor = Color(0xFF0F0E0A),
            navigationBarColor = VaultPageBg,
            minStatusBarHeight = VaultLayout.StatusBarHeight,
        ),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(VaultPageBg)
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // The header comes first, so its gradient runs directly under the top bar before the
            // light content area.
            HeaderContent(
                balance = balance,
                onRecharge = onRecharge,
                onWithdraw = onWithdraw,
                onRecords = onRecords,
            )
            // The three metal strings are passed on as already formatted; MainContent and its
            // cards never format numbers.
            MainContent(
                gold = gold,
                platinum = platinum,
                silver = silver,
                onStockRecords = onStockRecords,
                onStoreGold = onStoreGold,
                onSell = onSell,
                onWithdrawMetal = onWithdrawMetal,
                onProcess = onProcess,
                onTransferGold = onTransferGold,
            )
        }
    }
}

/**
 * Lays out the gradient header that holds the balance card. Its minimum height keeps the gradient
 * from collapsing when the card is short.
 */
@Composable
private fun HeaderContent(
    balance: String,
    onRecharge: () -> Unit,
    onWithdraw: () -> Unit,
    onRecords: () -> Unit,
) {
    // The brush is applied before the horizontal padding, so the gradient fills the full width
    // while the card is inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = VaultLayout.HeaderContentHeight)
            .background(VaultHeaderBrush)
            .padding(horizontal = AppSpacing.large),
    ) {
        // Modifier order matters here. The shadow comes before the clip so it is not cut off, the
        // clip comes before the translucent fill so the fill follows the rounded shape, and the
        // border is drawn over the fill. The padding comes last, so only the content is inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = VaultLayout.BalanceCardHeight)
                .shadow(
                    elevation = AppElevation.medium,
                    shape = AppShapes.largeCard,
                    ambientColor = Color(0x12000000),
                    spotColor = Color(0x12000000),
                )
                .clip(AppShapes.largeCard)
                .background(Color.White.copy(alpha = 0.08f))
                .border(AppBorders.standard, Color.White.copy(alpha = 0.15f), AppShapes.largeCard)
                .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large)
                .testTag("vault_balance_card"),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        ) {
            // Title row; SpaceBetween puts the title on the left and the shield label on the
            // right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("我的钱包", color = Color.White, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny), verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(Res.drawable.figma_wallet_shield_vector),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        "安全保障中",
                        color = Color.White,
                        lineHeight = AppTypography.hint.lineHeight,
                        style = AppTypography.hint,
                    )
                }
            }
            // Label and amount are centered, with a minimum height that keeps the card's size
            // stable while the balance is still "--".
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(min = 65.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
            ) {
                Text(
                    "钱包余额 (元)",
                    color = Color.White.copy(alpha = 0.80f),
                    lineHeight = AppTypography.body.lineHeight,
                    style = AppTypography.body,
                )
                // fontSize from vaultBalanceFontSize overrides the size in the largeAmount style,
                // while weight and color are set here. With one line and Clip, any text that still
                // does not fit is cut at the edge, not ellipsized.
                Text(
                    text = balance,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = vaultBalanceFontSize(balance),
                    lineHeight = AppTypography.proportionalLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    style = AppTypography.largeAmount,
                )
            }
            // The two action buttons have fixed widths, not weights, so their total width plus the
            // spacing does not adapt to narrower screens.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                verticalAlignment = Alignment.Top,
            ) {
                // primary = true gives the recharge button the filled gold style; withdraw gets
                // the outlined one.
                VaultActionButton("充值", 156.dp, primary = true, onClick = onRecharge, testTag = "vault_recharge")
                VaultActionButton("提现", 158.dp, primary = false, onClick = onWithdraw, testTag = "vault_withdraw")
            }
            // The whole full-width row is the tap target for records, not just the text, because
            // the click modifier is on the Box.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 16.dp)
                    .noRippleClickable(onRecords)
                    .testTag("vault_records"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "流水记录 >",
                    color = Color.White,
                    lineHeight = AppTypography.body.lineHeight,
                    style = AppTypography.body,
                )
            }
        }
        // Bottom gap inside the gradient, so the header color extends below the card before the
        // content area starts.
        Spacer(Modifier.height(AppSpacing.large))
    }
}

/**
 * A pill-shaped button whose fill or outline depends on primary. The caller supplies the width and
 * the test tag.
 */
@Composable
private fun VaultActionButton(
    label: String,
    width: Dp,
    primary: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    // The clip comes before the conditional fill or border, so both follow the pill shape.
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(min = 44.dp)
            .clip(AppShapes.pill)
            .then(
                if (primary) Modifier.background(VaultGold)
                else Modifier.border(AppBorders.standard, Color.White, AppShapes.pill),
            )
            .noRippleClickable(onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // The text color flips with primary so the label stays readable on the gold fill and on
        // the dark outlined background.
        Text(
            text = label,
            color = if (primary) VaultTextDark else Color(0xFFFFFDF5),
            fontWeight = FontWeight.Bold,
            style = AppTypography.button,
        )
    }
}

/**
 * Stacks the tip, holdings and services cards with uniform spacing. The larger bottom padding
 * leaves room after the last card when scrolled to the end.
 */
@Composable
private fun MainContent(
    gold: String,
    platinum: String,
    silver: String,
    onStockRecords: () -> Unit,
    onStoreGold: () -> Unit,
    onSell: () -> Unit,
    onWithdrawMetal: () -> Unit,
    onProcess: () -> Unit,
    onTransferGold: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = VaultLayout.MainContentHeight)
            .padding(start = AppSpacing.large, top = AppSpacing.large, end = AppSpacing.large, bottom = AppSpacing.spacious),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
    ) {
        // The order here is the on-screen order; spacedBy adds the gap only between the cards, not
        // before the first.
        AssetTip()
        HoldingsCard(gold, platinum, silver, onStockRecords)
        QuickServicesCard(onStoreGold, onSell, onWithdrawMetal, onProcess, onTransferGold)
    }
}

/**
 * A notice row with a small gold "i" badge and an explanation of how metal in the account can be
 * used.
 */
@Composable
private fun AssetTip() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = VaultLayout.TipHeight)
            .clip(AppShapes.card)
            .background(Color(0xFFFFF9E6))
            .padding(AppSpacing.medium)
            .testTag("vault_asset_tip"),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // The 16dp badge is clipped to the card shape and filled gold; its glyph is plain text,
        // not an image.
        Box(
            modifier = Modifier.size(16.dp).clip(AppShapes.card).background(VaultGold),
            contentAlignment = Alignment.Center,
        ) {
            Text("i", color = VaultTextDark, fontWeight = FontWeight.Black, style = AppTypography.smallSymbol)
        }
        // weight(1f) lets the text take all the width left after the badge. Two lines with Clip
        // means a longer text is cut, not wrapped onto a third line.
        Text(
            "资产说明: 贵金属账户里的金料随时可以在本平台内选购商品并抵扣金重，或以实时金价出售给本平台转换成现金",
            modifier = Modifier.weight(1f).heightIn(min = 36.dp),
            color = VaultTipText,
            overflow = TextOverflow.Clip,
            maxLines = 2,
            style = AppTypography.hint,
        )
    }
}

/**
 * Card showing the gram amount of each metal. The header action opens the stock records through
 * onDetails.
 */
@Composable
private fun HoldingsCard(gold: String, platinum: String, silver: String, onDetails: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = VaultLayout.HoldingsHeight)
            .shadow(
                elevation = AppElevation.medium,
                shape = AppShapes.largeCard,
                ambientColor = Color(0x12000000),
                spotColor = Color(0x12000000),
            )
            .clip(AppShapes.largeCard)
            .background(VaultCardBg)
            .padding(AppSpacing.large)
            .testTag("vault_holdings"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        // Only the action text on the right is clickable; the title is not.
        SectionHeader("贵金属持有量", "出入库明细 >", "vault_stock_records", onDetails)
        // Each MetalCard gets weight(1f), so the three share the row width equally whatever their
        // amount strings are.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = VaultLayout.HoldingsGridHeight),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            verticalAlignment = Alignment.Top,
        ) {
            // The order gold, platinum, silver is fixed here, independent of the order in the
            // metalDisplayGrams map.
            MetalCard(Res.drawable.vault_metal_au, "黄金", gold, Modifier.weight(1f))
            MetalCard(Res.drawable.vault_metal_pt, "铂金", platinum, Modifier.weight(1f))
            MetalCard(Res.drawable.vault_metal_ag, "白银", silver, Modifier.weight(1f))
        }
    }
}

/**
 * One holdings cell. The caller's modifier is applied first, so the weight from the row is kept
 * before this card's own clip, fill and padding.
 */
@Composable
private fun MetalCard(icon: DrawableResource, name: String, amount: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .heightIn(min = VaultLayout.HoldingsGridHeight)
            .clip(AppShapes.largeCard)
            .background(VaultCardBg)
            .padding(AppSpacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        // The metal name doubles as the content description, so screen readers name the icon.
        Image(
            painter = painterResource(icon),
            contentDescription = name,
            modifier = Modifier.width(40.dp).height(32.dp),
        )
        // The "(g)" suffix on the label marks the amount below as grams.
        Text("$name(g)", color = VaultTextHint, style = AppTypography.hint, textAlign = TextAlign.Center, maxLines = 1)
        // One line with the default overflow, so a long amount is cut at the edge of the cell, not
        // shown with an ellipsis.
        Text(amount, color = VaultValue, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle, textAlign = TextAlign.Center, maxLines = 1)
    }
}

/**
 * Builds five service tiles from a name-and-icon list and routes each tap to its own callback by
 * matching the tile's name.
 */
/** Pairs a quick service name with its drawable icon. */
private data class QuickService(val name: String, val icon: DrawableResource)

@Composable
private fun QuickServicesCard(
    onStoreGold: () -> Unit,
    onSell: () -> Unit,
    onWithdrawMetal: () -> Unit,
    onProcess: () -> Unit,
    onTransferGold: () -> Unit,
) {
    // The names in this list must match the strings in the when branch below exactly. If a name is
    // changed in only one place, the tap on that tile does nothing, because the when has no else
    // branch.
    val services = listOf(
        QuickService("寄金", Res.drawable.figma_wallet_store_vector),
        QuickService("卖出", Res.drawable.figma_wallet_sell_vector),
        QuickService("提货", Res.drawable.figma_wallet_withdraw_metal_vector),
        QuickService("加工", Res.drawable.figma_wallet_process_vector),
        QuickService("转料", Res.drawable.figma_wallet_transfer_vector),
    )
    // Same shadow, clip, fill and padding order as the other cards, so all cards share one look.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = VaultLayout.ServicesHeight)
            .shadow(
                elevation = AppElevation.medium,
                shape = AppShapes.largeCard,
                ambientColor = Color(0x12000000),
                spotColor = Color(0x12000000),
            )
            .clip(AppShapes.largeCard)
            .background(VaultCardBg)
            .padding(AppSpacing.large)
            .testTag("vault_services"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
    ) {
        Text("快捷服务", color = VaultTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        // With each tile weighted 1f, the five columns split the row equally, so the Start
        // arrangement has no visible effect.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = VaultLayout.ServiceGridHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The test tag is also derived from the display name, so renaming a service changes
            // its tag as well.
            services.forEach { service ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = VaultLayout.ServiceGridHeight)
                        .noRippleClickable {
                            // Dispatch by the service's display name
                            when (service.name) {
                                "寄金" -> onStoreGold()
                                "卖出" -> onSell()
                                "提货" -> onWithdrawMetal()
                                "加工" -> onProcess()
                                "转料" -> onTransferGold()
                            }
                        }
                        .testTag("vault_service_${service.name}"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                ) {
                    // The 28dp icon sits centered in a 40dp box, keeping the label's position
                    // fixed whatever the size of the artwork.
                    Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        Image(painter = painterResource(service.icon), contentDescription = service.name, modifier = Modifier.size(28.dp))
                    }
                    Text(service.name, color = VaultTextDark, fontWeight = FontWeight.Medium, style = AppTypography.hint)
                }
            }
        }
    }
}

/**
 * A shared title row with a tappable action text on the right; actionTag lets each use have its
 * own test tag.
 */
@Composable
private fun SectionHeader(title: String, action: String, actionTag: String, onAction: () -> Unit) {
    // SpaceBetween pushes the action text to the right edge, whatever the length of the title.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = VaultTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        // The click and the test tag are on the action text only, so the tap target is just the
        // size of that text.
        Text(
            action,
            modifier = Modifier.noRippleClickable(onAction).testTag(actionTag),
            color = VaultTextHint,
            style = AppTypography.hint,
        )
    }
}
