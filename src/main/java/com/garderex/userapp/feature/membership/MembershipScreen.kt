/*
 * Renders the membership page from MembershipViewModel state: a loading view until user,
 * membership or error data arrives, then either the renew page or the VIP detail page, with
 * payment and agreement bottom sheets and a short-lived tip drawn above them. On entering
 * composition the screen sends Load, sends Refresh on every later resume, and sends OpenRenew when
 * opened with openRenew. It collects one-shot effects to show tips or hand a cashier order to
 * YikeCashierLauncher. Shown values prefer the server's user data and fall back to caller-supplied
 * defaults. An older card layout with a fixed benefit list and a no-ripple buy button is also
 * defined.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import org.jetbrains.compose.resources.painterResource

import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.svip_avatar
import userapp.shared.generated.resources.svip_beibi
import userapp.shared.generated.resources.svip_crown
import userapp.shared.generated.resources.svip_task_fuli
import userapp.shared.generated.resources.svip_task_gongju
import userapp.shared.generated.resources.svip_task_miaosha
import userapp.shared.generated.resources.svip_task_youfei
import userapp.shared.generated.resources.svip_task_zhuanshu

import kotlinx.coroutines.delay

/**
 * Colours for LegacyMembershipContent only; the header gradient is always built end-first, so
 * LegacyHeaderGradEnd sits on the left.
 */
private val LegacyHeaderGradStart = Color(0xFF51402E)
private val LegacyHeaderGradEnd = Color(0xFF2B2724)
private val LegacyCardGradStart = Color(0xFFFAEBD7)
private val LegacyCardGradEnd = Color(0xFFF9C99A)
private val LegacyBenefitBg = Color(0xFFF9F7F0)
private val LegacyCardBg = Color.White

private val LegacyGold = Color(0xFFF8C008)
private val LegacyBrownTitle = Color(0xFFBE6630)
private val LegacyBrownSub = Color(0xFF81684C)
private val LegacyProgressBrown = Color(0xFF793C1A)

/**
 * Taken from the theme rather than a literal, so the legacy text follows AppColors.textBody if
 * that changes.
 */
private val LegacyTextDark = AppColors.textBody

/** 用户、会员信息与错误均未返回时为加载态，否则展示 VIP 详情。 */
fun MembershipState.pageVariant(): MembershipPageVariant =
    if (user == null && membership == null && error == null) {
        // Any one of the three values being non-null leaves loading, so an error with a null user
        // still yields the detail variant, and the detail content must cope with a null user.
        MembershipPageVariant.LOADING
    } else {
        MembershipPageVariant.FIGMA_VIP_DETAIL
    }

/**
 * The level, beibi, experience and experienceTotal parameters are used only where state.user or
 * its matching field is null; price is used only while state.purchasePrice is blank.
 */
@Composable
fun MembershipScreen(
    viewModel: MembershipViewModel,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    onOpenShopping: () -> Unit = {},
    onBuy: () -> Unit = {},
    /** 用户信息未返回时的兜底展示值。 */
    level: Int = 0,
    beibi: Int = 0,
    experience: Int = 0,
    experienceTotal: Int = 0,
    price: String = "99",
    yikeCashierLauncher: YikeCashierLauncher = YikeCashierLauncher(),
    openRenew: Boolean = false,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes in the background
    // are picked up on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // 首次 ON_RESUME 只做标记，之后每次回到前台都刷新。
    val hasLoadedOnce = remember { mutableStateOf(false) }

    // The Load sent by the LaunchedEffect below already covers the first showing, so refreshing on
    // the first resume would request the same data twice; later resumes, such as returning from
    // the external payment app, pick up changed membership data.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The flag lives in remember, so it resets if the screen leaves composition and comes
        // back, and the first resume after that is skipped again.
        if (hasLoadedOnce.value) {
            viewModel.sendEvent(MembershipEvent.Refresh)
        } else {
            hasLoadedOnce.value = true
        }
    }

    // Holds the tip text; null means no tip is drawn.
    val toastState = remember { mutableStateOf<String?>(null) }

    // Re-runs whenever viewModel or openRenew changes, but only a true value sends OpenRenew; a
    // change from true to false does not close the renew page.
    LaunchedEffect(viewModel, openRenew) {
        if (openRenew) viewModel.sendEvent(MembershipEvent.OpenRenew)
    }

    // 通过 openRenew 直接进入续费页时，关闭即返回上一页。
    val onCloseRenew: () -> Unit = {
        if (openRenew) {
            onBack()
        } else {
            // Without openRenew the screen was entered on the detail page, so closing the renew
            // page just returns to it.
            viewModel.sendEvent(MembershipEvent.CloseRenew)
        }
    }

    // Keyed on Unit, so Load is sent once per entry into composition, before effect collection
    // starts; collect never returns, so nothing can follow it here, and the coroutine is cancelled
    // when the screen leaves composition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(MembershipEvent.Load)
        viewModel.effect.collect { effect ->
            when (effect) {
                is MembershipEffect.ShowError -> toastState.value = effect.message
                is MembershipEffect.ShowMessage -> toastState.value = effect.message
                is MembershipEffect.LaunchYikeCashier -> {
                    // openCashier reports whether the cashier could be opened. On success the
                    // order is confirmed when the app comes back to the foreground.
                    val ok = yikeCashierLauncher.openCashier(effect.method, effect.paymentNo, effect.checkoutToken)
                    if (!ok) toastState.value = "未安装益客钱包，或无法打开支付"
                    viewModel.sendEvent(MembershipEvent.YikeCashierLaunchResult(ok))
                }
            }
        }
    }

    // Keyed on the message, so a new message cancels the running timer and starts a fresh 1800 ms
    // one. Setting the same text again does not change the state value, so it neither restarts the
    // timer nor re-shows the tip.
    LaunchedEffect(toastState.value) {
        if (toastState.value != null) {
            delay(1800)
            toastState.value = null
        }
    }

    // A null user makes every display value below fall back to its parameter.
    val user = state.user
    val displayLevel = user?.level ?: level
    val displayBeibi = user?.integral ?: beibi
    // growthValue is clamped before toInt so a large Long does not wrap. For example,
    // 3,000,000,000 shows as 2,147,483,647 rather than a negative number. Negative values are not
    // clamped.
    val displayExp = user?.growthValue?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: experience
    val displayExpTotal =
        user?.nextLevelThreshold?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: experienceTotal
    // ifBlank also treats whitespace-only prices as missing, so "  " falls back to price, whose
    // default is "99".
    val displayPrice = state.purchasePrice.ifBlank { price }

    val variant = state.pageVariant()

    // Later children of the Box draw on top, so the tip covers the sheets and the sheets cover the
    // page content.
    Box(modifier = Modifier.fillMaxSize()) {
        when (variant) {
            MembershipPageVariant.LOADING -> MembershipLoadingContent(onBack = onBack)

            MembershipPageVariant.FIGMA_VIP_DETAIL -> {
                // The renew page replaces the detail page while showRenewPage is set. Arguments
                // are positional, so their order must match FigmaSvipRenewContent's parameter
                // order.
                if (state.showRenewPage) {
                    FigmaSvipRenewContent(
                        user,
                        state.isActive,
                        displayPrice,
                        onCloseRenew,
                        { viewModel.sendEvent(MembershipEvent.OpenPayment) },
                        { viewModel.sendEvent(MembershipEvent.OpenAgreement) },
                    )
                } else {
                    // All arguments are positional and several share a type, such as the four
                    // Ints, so reordering them here would compile but show the wrong values. A
                    // null user gives an empty nickname and a null avatar URL.
                    FigmaVipDetailContent(
                        user?.nickname.orEmpty(),
                        displayLevel,
                        displayBeibi,
                        displayExp,
                        displayExpTotal,
                        user?.avatarUrl,
                        state.currentVipBenefit,
                        membershipProfileCompleted(user),
                        state.signedToday == true,
                        state.vipLevelBenefits,
                        state.isVipLevelBenefitsLoading,
                        state.vipLevelBenefitsError,
                        onBack,
                        { viewModel.sendEvent(MembershipEvent.OpenBenefitsAgreement) },
                        { viewModel.sendEvent(MembershipEvent.Refresh) },
                        { title ->
                            when {
                                // Titles containing either keyword open the renew page and are
                                // never passed to membershipTaskRoute.
                                title.contains("升级") || title.contains("续费") ->
                                    viewModel.sendEvent(MembershipEvent.OpenRenew)
                                else -> {
                                    // A null route means the title has no known entry, and a tip
                                    // quoting the title is shown. "main" is handled by
                                    // onOpenShopping instead of onNavigate, and every other route
                                    // string goes to onNavigate unchanged.
                                    val route = membershipTaskRoute(title)
                                    when (route) {
                                        "main" -> onOpenShopping()
                                        null -> toastState.value = "暂未找到“$title”入口"
                                        else -> onNavigate(route)
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }

        // 支付方式底部弹层
        if (state.showPaymentSheet) {
            // Gets the raw state.purchasePrice rather than displayPrice, so the price parameter
            // fallback does not apply inside the sheet.
            MembershipPaymentSheet(
                price = state.purchasePrice,
                methods = state.paymentMethods,
                selected = state.paymentMethod,
                isPaying = state.isPaying,
                onSelect = { viewModel.sendEvent(MembershipEvent.SelectPaymentMethod(it)) },
                onClose = { viewModel.sendEvent(MembershipEvent.ClosePayment) },
                onConfirm = { viewModel.sendEvent(MembershipEvent.ConfirmPayment) },
            )
        }

        // 协议底部弹层
        if (state.showAgreement) {
            // The sheet title comes from agreementType, so it follows whichever agreement was
            // opened. Loading, content and error are passed separately so the sheet can show a
            // retry action.
            MembershipAgreementSheet(
                title = state.agreementType.title,
                loading = state.agreementLoading,
                content = state.agreementContent,
                error = state.agreementError,
                onRetry = { viewModel.sendEvent(MembershipEvent.RetryAgreement) },
                onDismiss = { viewModel.sendEvent(MembershipEvent.CloseAgreement) },
            )
        }

        // Toast
        val toastMsg = toastState.value
        // Centred over everything in the Box; the timed effect above clears it, which removes this
        // node.
        if (toastMsg != null) {
            AppTip(
                message = toastMsg,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

/**
 * 加载态：渐变背景 + 顶栏 + 居中加载提示。
 */
@Composable
private fun MembershipLoadingContent(onBack: () -> Unit) {
    // Uses the same two colour values as LegacyHeaderGradEnd and LegacyHeaderGradStart, in that
    // order from top to bottom. The same brush is passed to the top bar.
    val gradient = Brush.verticalGradient(listOf(Color(0xFF2B2724), Color(0xFF51402E)))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient),
    ) {
        AppTopBar(
            title = "等级权益",
            pagePath = "membership",
            onBack = onBack,
            colors = AppTopBarDefaults.colors(Color.Transparent, Color.White, Color.White),
            backgroundBrush = gradient,
        )
        // Centred in the full-size Box rather than below the top bar, so it sits at the screen's
        // centre.
        Text(
            text = "正在加载会员状态…",
            modifier = Modifier.align(Alignment.Center),
            color = Color.White.copy(alpha = 0.8f),
        )
    }
}

/**
 * 旧版 SVIP 权益页：渐变标题栏、会员卡片、权益列表与底部立即购买按钮。
 */
@Composable
private fun LegacyMembershipContent(
    level: Int,
    beibi: Int,
    experience: Int,
    experienceTotal: Int,
    price: String,
    onBack: () -> Unit,
    onBuy: () -> Unit,
) {
    // A fixed list, built once per entry into composition; the items do not depend on any
    // parameter.
    val benefits = remember {
        listOf(
            LegacySvipBenefit("每日福利", "200成长值", Res.drawable.svip_task_fuli),
            LegacySvipBenefit("整点秒杀", "抄底补贴,限时抢购", Res.drawable.svip_task_miaosha),
            LegacySvipBenefit("超级工具", "自动回收,金价预警使用权限", Res.drawable.svip_task_gongju),
            LegacySvipBenefit("邮费减半", "邮费全部五折", Res.drawable.svip_task_youfei),
            LegacySvipBenefit("专属服务群", "专属福利,优先传达", Res.drawable.svip_task_zhuanshu),
        )
    }
    // Progress fraction for the bar. For example, 150 of 300 gives 0.5, and 450 of 300 is clamped
    // to 1. A non-positive total gives 0 instead of dividing by zero, and a negative experience is
    // clamped to 0.
    val ratio = if (experienceTotal > 0) {
        (experience.toFloat() / experienceTotal.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }

    // The gradient fills the whole screen, so it also shows behind the transparent top bar and any
    // gap in the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(listOf(LegacyHeaderGradEnd, LegacyHeaderGradStart)),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 渐变标题栏。
            AppTopBar(
                title = "SVIP权益",
                pagePath = "membership",
                onBack = onBack,
                colors = AppTopBarDefaults.colors(Color.Transparent, Color.White, Color.White),
                backgroundBrush = Brush.horizontalGradient(
                    listOf(LegacyHeaderGradEnd, LegacyHeaderGradStart),
                ),
            )

            // weight(1f) gives the list all the height left after the top bar and the bottom
            // button, which keeps the button pinned at the bottom while the list scrolls.
            LazyColumn(
                modifier = Modifier.weight(1f),
            ) {
                // 会员大卡片
                item {
                    // A Box rather than a Column, so the avatar image declared after the card can
                    // overlap the card's top-right corner and draw above it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(AppSpacing.large),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(AppShapes.card)
                                .background(
                                    // 卡片渐变背景。
                                    Brush.linearGradient(
                                        listOf(LegacyCardGradStart, LegacyCardGradEnd),
                                    ),
                                )
                                .padding(AppSpacing.large),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // 皇冠图标 + SVIP会员N。
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Fixed size that is not square, so the painter is scaled into a
                                // 34 by 28 dp area.
                                Image(
                                    painter = painterResource(Res.drawable.svip_crown),
                                    contentDescription = null,
                                    modifier = Modifier.size(34.dp, 28.dp),
                                )
                                Spacer(Modifier.width(AppSpacing.small))
                                Text(
                                    text = "SVIP会员$level",
                                    color = LegacyBrownTitle,
                                    fontWeight = FontWeight.Bold,
                                    style = AppTypography.keyData,
                                )
                            }
                            Spacer(Modifier.height(AppSpacing.small))
                            // 会员贝币 N
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(
                                    painter = painterResource(Res.drawable.svip_beibi),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                )
                                Spacer(Modifier.width(AppSpacing.tiny))
                                Text(
                                    text = "会员贝币",
                                    color = LegacyBrownSub,
                                    style = AppTypography.body,
                                )
                                Spacer(Modifier.width(AppSpacing.small))
                                Text(
                                    text = beibi.toString(),
                                    color = LegacyBrownSub,
                                    style = AppTypography.body,
                                )
                            }

                            // 成长值 N + x/y。
                            Spacer(Modifier.height(AppSpacing.large))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    text = "成长值 $experience",
                                    color = LegacyProgressBrown,
                                    style = AppTypography.assistLabel,
                                )
                                // The "x/y" form is used only when the total is positive;
                                // otherwise just the experience value is shown, matching the zero
                                // ratio above.
                                Text(
                                    text = if (experienceTotal > 0) "$experience/$experienceTotal" else experience.toString(),
                                    color = LegacyProgressBrown,
                                    style = AppTypography.assistLabel,
                                )
                            }
                            Spacer(Modifier.height(AppSpacing.tiny))
                            // 进度条。
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .clip(AppShapes.tag)
                                    .background(Color.White.copy(alpha = 0.5f)),
                            ) {
                                // The filled part takes ratio of the track's width. With ratio 0.5
                                // it covers half of the 4 dp track, and with 0 it has no width.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(ratio)
                                        .height(4.dp)
                                        .clip(AppShapes.tag)
                                        .background(LegacyProgressBrown),
                                )
                            }
                        }
                        // Aligned to the top end of the padded outer Box, not of the card, so it
                        // can stick out past the card's own padding.
                        Image(
                            painter = painterResource(Res.drawable.svip_avatar),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(148.dp, 156.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                // A thin band in the benefit background colour that separates the card from the
                // white benefit rows.
                item {
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .height(AppSpacing.small)
                            .background(LegacyBenefitBg),
                    )
                }

                // Items are keyed by position only, which is enough for this fixed list.
                items(benefits) { benefit ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(LegacyCardBg)
                            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Clipped before the background, so the backdrop follows the card shape
                        // behind the icon.
                        Image(
                            painter = painterResource(benefit.icon),
                            contentDescription = null,
                            modifier = Modifier
                                .size(40.dp)
                                .clip(AppShapes.card)
                                .background(LegacyBenefitBg),
                        )
                        Spacer(Modifier.width(AppSpacing.medium))
                        Column {
                            Text(
                                text = benefit.name,
                                color = LegacyTextDark,
                                fontWeight = FontWeight.Bold,
                                style = AppTypography.body,
                            )
                            Text(
                                text = benefit.reward,
                                color = LegacyTextDark.copy(alpha = 0.6f),
                                style = AppTypography.assistLabel,
                            )
                        }
                    }
                }
            }

            // 底部立即购买按钮。
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LegacyCardBg)
                    .navigationBarsPadding()
                    .padding(
                        horizontal = AppSpacing.large,
                        vertical = AppSpacing.medium,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // heightIn keeps at least a 44 dp touch target while letting large text grow the
                // button.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(AppShapes.card)
                        .background(LegacyGold)
                        .legacyNoRippleClickable(onClick = onBuy),
                    contentAlignment = Alignment.Center,
                ) {
                    // The price is inserted as given, with no formatting or blank check.
                    Text(
                        text = "立即购买（¥$price）",
                        color = LegacyTextDark,
                        fontWeight = FontWeight.Bold,
                        style = AppTypography.button,
                    )
                }
            }
        }
    }
}

/**
 * Composable because it uses remember, which keeps one interaction source across recompositions. A
 * null indication turns off the press ripple, while clicks still reach onClick.
 */
@Composable
private fun Modifier.legacyNoRippleClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}
