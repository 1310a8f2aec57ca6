/*
 * The mine tab of the main screen in its plainest form: the nickname, counts and medals MineViewModel loads
 * (the follow and fans counts open the fans list), the pending-payment badge, and one row per
 * service that opens its route, the message centre's rows with their unread notice counts among
 * them. Load runs whenever the tab becomes visible.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MessageUnreadCounts
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.ui.navigation.Screen

/**
 * One row of the mine list: the text shown and the route string handed to onNavigate on tap. The
 * route also decides which badges the row can carry, so badges are matched by route, never by
 * label.
 */
private class MineEntry(val label: String, val route: String)

/**
 * List order is on-screen order. The cart row calls createRoute() with no arguments, while the
 * others use fixed route strings. Rows after the comment below are matched to unread counts by
 * route, so two entries sharing a route would show the same badge.
 */
private val mineEntries = listOf(
    MineEntry("个人资料", Screen.Profile.route),
    MineEntry("我的订单", Screen.Order.route),
    MineEntry("购物车", Screen.Cart.createRoute()),
    MineEntry("我的钱包", Screen.Vault.route),
    MineEntry("优惠券", Screen.Coupon.route),
    MineEntry("会员中心", Screen.Membership.route),
    MineEntry("我的草稿", Screen.ArticleDraft.route),
    MineEntry("加入我们", Screen.JoinUs.route),
    MineEntry("联系客服", Screen.CustomerService.route),
    MineEntry("设置", Screen.Settings.route),
    // The message centre: customer-service conversations, groups and each kind of notice.
    MineEntry("客服消息", Screen.MessageCustomer.route),
    MineEntry("我的群聊", Screen.MyGroups.route),
    MineEntry("评论", Screen.MessageComment.route),
    MineEntry("点赞", Screen.MessageLike.route),
    MineEntry("新增关注", Screen.MessageFollow.route),
    MineEntry("审核通知", Screen.MessageAudit.route),
    MineEntry("系统通知", Screen.MessageSystem.route),
    MineEntry("金价预警", Screen.MessageGoldAlert.route),
    MineEntry("物流通知", Screen.MessageLogistics.route),
)

/** The unread notices of the kind a message-centre entry opens (0 for the others). */
private fun MessageUnreadCounts.of(route: String): Long = when (route) {
    /**
     * Only these four notice kinds have a count. The customer-service, group, system, gold-alert
     * and logistics rows fall to else and never show an unread badge. For example, a comment count
     * of 3 makes the comment row read "3条未读".
     */
    Screen.MessageComment.route -> comment
    Screen.MessageLike.route -> like
    Screen.MessageFollow.route -> follow
    Screen.MessageAudit.route -> audit
    else -> 0L
}

/**
 * Reads two flows: the view model's state and the shared unread counts from LocalSharedModule.
 * Both are collected with collectAsStateWithLifecycle, so collection pauses while the lifecycle is
 * below STARTED and the last values stay on screen.
 */
@Composable
internal fun MineScreen(
    viewModel: MineViewModel,
    isVisible: Boolean,
    onNavigate: (String) -> Unit,
    onOpenMenu: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val unread by LocalSharedModule.current.messageUnreadCoordinator.counts.collectAsStateWithLifecycle()
    // Keyed on isVisible, so the effect restarts on every change. It sends Load each time the tab
    // turns visible and nothing when it turns hidden. A tab that is visible on first composition
    // loads at once.
    LaunchedEffect(isVisible) {
        if (isVisible) viewModel.sendEvent(MineEvent.Load)
    }
    // The whole page is one scrolling Column, so every entry row is composed at once rather than
    // lazily.
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // weight(1f) gives the title all leftover width, which pushes the menu text to the right
        // edge.
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("我的", style = AppTypography.pageTitle, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
            Text("菜单", style = AppTypography.body, color = AppColors.actionGold, modifier = Modifier.clickable(onClick = onOpenMenu))
        }
        // No nickname line is drawn until a user is loaded. The counts below still render from
        // whatever userSocialCount holds at the time.
        state.user?.let { user ->
            Text(user.nickname, style = AppTypography.sectionTitle, color = AppColors.textPrimary, modifier = Modifier.padding(horizontal = 16.dp))
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The tab's ordinal travels as the route argument. Reordering the FansTab constants
            // changes which tab the fans list opens on.
            MineCount("关注", state.userSocialCount.followCount) { onNavigate(Screen.UserFansList.createRoute(FansTab.FOLLOWING.ordinal)) }
            MineCount("粉丝", state.userSocialCount.fansCount) { onNavigate(Screen.UserFansList.createRoute(FansTab.FANS.ordinal)) }
            // No click handler is passed, so this count uses MineCount's default, which does
            // nothing.
            MineCount("获赞与收藏", state.userSocialCount.likeAndCollect)
        }
        // All medal titles share one hint-styled line, separated by two spaces. With no medals the
        // line is left out.
        if (state.medals.isNotEmpty()) {
            Text(
                text = state.medals.joinToString("  ") { it.title },
                style = AppTypography.hint,
                color = AppColors.textGold,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        mineEntries.forEach { entry ->
            Row(
                Modifier.fillMaxWidth().clickable { onNavigate(entry.route) }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(entry.label, style = AppTypography.body, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
                // The pending-payment badge goes only on the order row, and only for a positive
                // count. For example, a count of 2 shows "待付款 2".
                if (entry.route == Screen.Order.route && state.pendingPayCount > 0) {
                    Text("待付款 ${state.pendingPayCount}", style = AppTypography.hint, color = AppColors.price)
                }
                // of(route) is evaluated twice, once for the test and once for the text. Both
                // calls read the same unread snapshot in this composition.
                if (unread.of(entry.route) > 0) {
                    Text("${unread.of(entry.route)}条未读", style = AppTypography.hint, color = AppColors.price)
                }
            }
            HorizontalDivider(color = AppColors.background)
        }
        // Each centre link needs both its flag and a non-blank URL. An approved merchant with an
        // empty URL gets no link.
        if (state.merchantApproved && state.merchantCenterUrl.isNotBlank()) {
            MineLink("商家中心", state.merchantCenterUrl, onNavigate)
        }
        if (state.canLive && state.anchorCenterUrl.isNotBlank()) {
            MineLink("主播中心", state.anchorCenterUrl, onNavigate)
        }
    }
}

/**
 * The count sits above its label. The column is always clickable, even with the empty default
 * onClick.
 */
@Composable
private fun MineCount(label: String, count: Int, onClick: () -> Unit = {}) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(count.toString(), style = AppTypography.sectionTitle, color = AppColors.textPrimary)
        Text(label, style = AppTypography.hint, color = AppColors.textSecondary)
    }
}

/**
 * The label and URL are turned into a route by AppRoutes.webCenter. The web page then opens
 * through the same onNavigate path as the list rows.
 */
@Composable
private fun MineLink(label: String, url: String, onNavigate: (String) -> Unit) {
    Text(
        text = label,
        style = AppTypography.body,
        color = AppColors.actionGold,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onNavigate(AppRoutes.webCenter(label, url)) }
            .padding(16.dp),
    )
}
