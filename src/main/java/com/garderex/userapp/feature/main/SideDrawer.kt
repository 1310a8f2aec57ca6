/*
 * Renders a left-side navigation drawer as a full-screen overlay: a dimming scrim that fades in
 * and a fixed-width panel that slides in from the left. Visibility is driven entirely by the
 * caller's visible flag, and every tap ends in either onDismiss or onItemClick followed by
 * onDismiss. The whole overlay is measured under a density rescaled from the available width, so
 * the 390-wide design scales to the actual screen. The panel stacks medals, quick actions, an
 * optional business section, tool services and a bottom menu, all routed through the shared
 * DrawerMenuRow and drawerClick helpers.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

import com.garderex.userapp.core.ui.appDesignDensity
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.mine.ProfileMedalIcon
import com.garderex.userapp.feature.mine.getLocalMedalArtwork

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.business_center_broadcast
import userapp.shared.generated.resources.business_center_store
import userapp.shared.generated.resources.figma_drawer_abacus_vector
import userapp.shared.generated.resources.figma_drawer_auto_sell_vector
import userapp.shared.generated.resources.figma_drawer_cart_vector
import userapp.shared.generated.resources.figma_drawer_coupon_vector
import userapp.shared.generated.resources.figma_drawer_customer_vector
import userapp.shared.generated.resources.figma_drawer_extract_vector
import userapp.shared.generated.resources.figma_drawer_membership_vector
import userapp.shared.generated.resources.figma_drawer_order_vector
import userapp.shared.generated.resources.figma_drawer_settings_vector
import userapp.shared.generated.resources.figma_drawer_stock_records_vector
import userapp.shared.generated.resources.figma_drawer_store_gold_vector
import userapp.shared.generated.resources.figma_drawer_wallet_vector
import userapp.shared.generated.resources.figma_drawer_warning_vector

/**
 * Enter and exit durations are shared by the scrim fade and the panel slide so both finish
 * together, for example 220 ms in and 180 ms out.
 */
private const val DrawerEnterDurationMs = 220
private const val DrawerExitDurationMs = 180
/**
 * Tag placed on the scrim so UI tests can find it and tap outside the panel to dismiss.
 */
private const val DrawerScrimTestTag = "side_drawer_scrim"
/**
 * Reference width in dp; the available width is divided by it, so a 360 dp wide screen gives a
 * scale of about 0.923 and a 390 dp screen gives exactly 1.
 */
private const val DrawerDesignWidth = 390f
private val DrawerText = AppColors.textPrimary
private val DrawerSubText = AppColors.textHint
private val DrawerDivider = AppColors.divider
private val DrawerBadge = Color(0xFFE84C3D)
/**
 * ARGB colour with alpha 0x66, which is 102 of 255, about 40 percent black over the content below.
 */
private val DrawerScrim = Color(0x66000000)

/**
 * Shows the scrim and panel together; the caller owns the visible state and must set it false in
 * onDismiss, since this composable never hides itself.
 */
@Composable
fun SideDrawer(
    visible: Boolean,
    onDismiss: () -> Unit,
    onItemClick: (SideMenuItem) -> Unit,
    materialOrderBadge: Boolean = false,
    medals: List<com.garderex.userapp.domain.model.Medal> = emptyList(),
    showMerchantCenter: Boolean = false,
    showAnchorCenter: Boolean = false,
    merchantCenterEnabled: Boolean = true,
    anchorCenterEnabled: Boolean = true,
    merchantLabel: String = "入驻商家申请",
    anchorLabel: String = "主播达人申请",
) {
    // Read before the override below, so it is the device density and not designDensity; this
    // keeps the remember key from depending on its own result.
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth is still measured with the device density here, so the scale compares real dp
        // to the 390 design width.
        val designScale = maxWidth.value / DrawerDesignWidth
        // Keyed on both inputs, so the adjusted density is rebuilt only when the device density or
        // the width changes, such as on rotation.
        val designDensity = remember(density, designScale) {
            appDesignDensity(density, designScale)
        }
        // Every dp size inside, including the 310 dp panel width, is resolved with designDensity
        // instead of the device density.
        CompositionLocalProvider(LocalDensity provides designDensity) {
        Box(Modifier.fillMaxSize()) {
        // Declared before the panel, so the scrim is drawn beneath it.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(DrawerEnterDurationMs)),
            exit = fadeOut(tween(DrawerExitDurationMs)),
        ) {
            // Tapping the scrim calls only onDismiss; no menu item is reported.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(DrawerScrim)
                    .testTag(DrawerScrimTestTag)
                    .drawerClick(onDismiss),
            )
        }
        // The offset lambda returns minus the full width, so a 310 dp panel starts at x = -310 and
        // slides to 0, entering from the left edge and leaving the same way.
        AnimatedVisibility(
            visible = visible,
            enter = slideInHorizontally(tween(DrawerEnterDurationMs)) { -it },
            exit = slideOutHorizontally(tween(DrawerExitDurationMs)) { -it },
        ) {
            // Wraps the callback so every item selection also closes the drawer, with the caller's
            // onItemClick running before onDismiss.
            DrawerPanel(
                medals = medals,
                showMerchantCenter = showMerchantCenter,
                showAnchorCenter = showAnchorCenter,
                merchantCenterEnabled = merchantCenterEnabled,
                anchorCenterEnabled = anchorCenterEnabled,
                merchantLabel = merchantLabel,
                anchorLabel = anchorLabel,
                onItemClick = {
                    onItemClick(it)
                    onDismiss()
                },
            )
        }
        }
        }
    }
}

/**
 * Lays out the panel's sections top to bottom in one vertically scrolling column and passes the
 * same onItemClick to every section.
 */
@Composable
private fun DrawerPanel(
    medals: List<com.garderex.userapp.domain.model.Medal>,
    showMerchantCenter: Boolean,
    showAnchorCenter: Boolean,
    merchantCenterEnabled: Boolean,
    anchorCenterEnabled: Boolean,
    merchantLabel: String,
    anchorLabel: String,
    onItemClick: (SideMenuItem) -> Unit,
) {
    // Background comes before statusBarsPadding so the surface colour also fills behind the status
    // bar, and padding comes after verticalScroll so the inner padding scrolls with the content.
    Column(
        Modifier
            .fillMaxHeight()
            .width(310.dp)
            .background(AppColors.surface)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = AppSpacing.large, top = AppSpacing.large, end = AppSpacing.large, bottom = AppSpacing.spacious),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.section),
    ) {
        MedalSection(medals)
        DrawerLine()
        QuickActions(onItemClick)
        DrawerLine()
        // The business section and its trailing divider appear only when at least one entry is
        // shown, so an empty section never leaves a double divider.
        if (showMerchantCenter || showAnchorCenter) {
            BusinessCenter(
                showMerchant = showMerchantCenter,
                showAnchor = showAnchorCenter,
                merchantEnabled = merchantCenterEnabled,
                anchorEnabled = anchorCenterEnabled,
                merchantLabel = merchantLabel,
                anchorLabel = anchorLabel,
                onItemClick = onItemClick,
            )
            DrawerLine()
        }
        ToolServices(onItemClick)
        DrawerLine()
        // Bottom group of rows with no header, spaced more tightly than the sections above.
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)) {
            DrawerMenuRow(Res.drawable.figma_drawer_membership_vector, "会员权益") { onItemClick(SideMenuItem.MEMBERSHIP) }
            DrawerMenuRow(Res.drawable.figma_drawer_customer_vector, "在线客服") { onItemClick(SideMenuItem.CUSTOMER_SERVICE) }
            DrawerMenuRow(Res.drawable.figma_drawer_settings_vector, "设置") { onItemClick(SideMenuItem.SETTINGS) }
        }
    }
}

/**
 * Shows a header with the medal count, then either a placeholder or a row of medal icons.
 */
@Composable
private fun MedalSection(medals: List<com.garderex.userapp.domain.model.Medal>) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            Text("我的勋章", color = DrawerText, style = AppTypography.body, fontWeight = FontWeight.Bold)
            // The count label appears only when medals exist; three medals read as "3枚".
            if (medals.isNotEmpty()) {
                Text("${medals.size}枚", color = DrawerSubText, style = AppTypography.hint, lineHeight = AppTypography.hint.lineHeight)
            }
        }
        // The placeholder's minimum height of 56 dp matches the icon size, so the section keeps
        // the same height whether or not medals exist.
        if (medals.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text("暂未获得勋章", color = DrawerSubText, style = AppTypography.hint)
            }
        } else {
            // Scrolls horizontally, so any number of medals fits in one row without wrapping.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                verticalAlignment = Alignment.Top,
            ) {
                medals.forEach { medal ->
                    ProfileMedalIcon(
                        medal = medal,
                        modifier = Modifier
                            .size(56.dp)
                            .then(
                                if (getLocalMedalArtwork(medal) == null) {
                                    Modifier.clip(AppShapes.card)
                                } else {
                                    Modifier
                                }
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Four actions share the row equally: each weight(1f) gets a quarter of the width left after the
 * three medium gaps.
 */
@Composable
private fun QuickActions(onItemClick: (SideMenuItem) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium), verticalAlignment = Alignment.Top) {
        DrawerQuickAction(Res.drawable.figma_drawer_order_vector, "我的订单", Modifier.weight(1f)) { onItemClick(SideMenuItem.ORDER) }
        DrawerQuickAction(Res.drawable.figma_drawer_cart_vector, "购物车", Modifier.weight(1f)) { onItemClick(SideMenuItem.CART) }
        DrawerQuickAction(Res.drawable.figma_drawer_wallet_vector, "我的钱包", Modifier.weight(1f)) { onItemClick(SideMenuItem.WALLET) }
        DrawerQuickAction(Res.drawable.figma_drawer_coupon_vector, "卡券包", Modifier.weight(1f)) { onItemClick(SideMenuItem.COUPON) }
    }
}

/**
 * Stacks an icon over a one-line label; the whole column is the tap target, so tapping the icon or
 * the text gives the same action.
 */
@Composable
private fun DrawerQuickAction(resource: DrawableResource, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.drawerClick(onClick), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(AppSpacing.compact)) {
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            // A 20 dp image centred in a 36 dp box keeps spacing even across icons with different
            // artwork bounds.
            Image(painterResource(resource), contentDescription = label, modifier = Modifier.size(20.dp))
        }
        Text(label, color = DrawerText, style = AppTypography.hint, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * Shows only the entries whose show flag is true; a disabled entry stays visible but dimmed and
 * cannot be tapped.
 */
@Composable
private fun BusinessCenter(
    showMerchant: Boolean,
    showAnchor: Boolean,
    merchantEnabled: Boolean,
    anchorEnabled: Boolean,
    merchantLabel: String,
    anchorLabel: String,
    onItemClick: (SideMenuItem) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
        Text(
            "经营中心",
            Modifier.padding(start = AppSpacing.small, bottom = AppSpacing.tiny),
            color = DrawerSubText,
            style = AppTypography.body,
            fontWeight = FontWeight.Bold,
        )
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)) {
            if (showMerchant) {
                // Label text comes from the caller, so the row can display something other than
                // the default application wording.
                DrawerMenuRow(Res.drawable.business_center_store, merchantLabel, enabled = merchantEnabled) {
                    onItemClick(SideMenuItem.MERCHANT_CENTER)
                }
            }
            if (showAnchor) {
                DrawerMenuRow(Res.drawable.business_center_broadcast, anchorLabel, enabled = anchorEnabled) {
                    onItemClick(SideMenuItem.ANCHOR_CENTER)
                }
            }
        }
    }
}

/**
 * Header plus six fixed tool rows; only the first one carries a tag badge.
 */
@Composable
private fun ToolServices(onItemClick: (SideMenuItem) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
        Text("工具服务", Modifier.padding(start = AppSpacing.small, bottom = AppSpacing.tiny), color = DrawerSubText, style = AppTypography.body, fontWeight = FontWeight.Bold)
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)) {
            DrawerMenuRow(Res.drawable.figma_drawer_store_gold_vector, "寄金服务", "高价回收") { onItemClick(SideMenuItem.STORE_GOLD) }
            // This row reports METAL_EXCHANGE, not an item named after its icon resource.
            DrawerMenuRow(Res.drawable.figma_drawer_extract_vector, "提货服务") { onItemClick(SideMenuItem.METAL_EXCHANGE) }
            DrawerMenuRow(Res.drawable.figma_drawer_stock_records_vector, "出入库明细") { onItemClick(SideMenuItem.STOCK_RECORDS) }
            DrawerMenuRow(Res.drawable.figma_drawer_abacus_vector, "黄金计算器") { onItemClick(SideMenuItem.ABACUS) }
            DrawerMenuRow(Res.drawable.figma_drawer_warning_vector, "金价预警") { onItemClick(SideMenuItem.PRICE_WARNING) }
            DrawerMenuRow(Res.drawable.figma_drawer_auto_sell_vector, "自动卖出") { onItemClick(SideMenuItem.AUTO_SELL) }
        }
    }
}

/**
 * A minimum 44 dp tappable row of icon, label, optional badge and chevron; enabled controls both
 * the 0.45 alpha dimming and whether onClick can fire.
 */
@Composable
private fun DrawerMenuRow(resource: DrawableResource, label: String, tag: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(AppShapes.card)
            .alpha(if (enabled) 1f else 0.45f)
            .drawerClick(onClick, enabled)
            .padding(horizontal = AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            Image(painterResource(resource), contentDescription = label, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(AppSpacing.medium))
        Text(label, color = DrawerText, style = AppTypography.body, fontWeight = FontWeight.Medium)
        // The weighted spacer pushes the badge and chevron to the end of the row whatever the
        // label length.
        Spacer(Modifier.weight(1f))
        // The badge has a fixed 52 dp width, so tags line up across rows; with no tag, the badge
        // and its spacer are both left out.
        if (tag != null) {
            Box(
                Modifier
                    .width(52.dp)
                    .heightIn(min = 16.dp)
                    .background(DrawerBadge, AppShapes.card),
                contentAlignment = Alignment.Center,
            ) {
                Text(tag, color = Color.White, style = AppTypography.assistLabel, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(AppSpacing.small))
        }
        Text("›", color = DrawerSubText, style = AppTypography.symbol)
    }
}

@Composable
private fun DrawerLine() {
    HorizontalDivider(thickness = AppBorders.divider, color = DrawerDivider)
}

/**
 * Composable only because it remembers an interaction source per call site; indication is null, so
 * taps show no ripple, and enabled false stops onClick from firing.
 */
@Composable
private fun Modifier.drawerClick(onClick: () -> Unit, enabled: Boolean = true): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
}
