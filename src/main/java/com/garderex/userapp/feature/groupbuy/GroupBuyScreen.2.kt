/*
 * Draws the rule banner at the top of the group-buy screen: a background picture at a fixed aspect
 * ratio, an orders entry pinned past its bottom-right corner, and a scrollable block of rule text
 * laid over its lower part. All three sit in one Box, so later children paint over earlier ones.
 * Taps on the entry go out only through the onOrders callback, and the rule string is passed
 * unchanged to GroupBuyRuleText.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_go_icon
import userapp.shared.generated.resources.group_order_icon
import userapp.shared.generated.resources.group_tg_banner

/**
 * Used here only as the colour of the orders entry's hairline border.
 */
private val GroupGold = Color(0xFFF8C008)
private val GroupText = AppColors.textBody

/**
 * The banner's height comes from the image: the width left after the large side padding, divided
 * by 1.6772616. For example, a 335 dp wide image gives about 200 dp, and the bottom 120 dp of that
 * holds the rule text.
 */
@Composable
private fun GroupBuyRuleBanner(ruleHtml: String, onOrders: () -> Unit) {
    // zIndex(1f) lifts the banner above siblings with a lower z-index in the parent, so the part
    // of the orders entry pushed outside the banner by its offset stays on top.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large)
            .zIndex(1f),
        contentAlignment = Alignment.TopStart
    ) {
        // 背景图：铺满宽度，按固定宽高比拉伸
        Image(
            painter = painterResource(Res.drawable.group_tg_banner),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6772616f),
            contentScale = ContentScale.FillBounds
        )
        // 右下角的团购订单入口：半透明白底 + 金色细描边
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 16.dp, y = 20.dp)
                .heightIn(min = 28.dp)
                .clip(AppShapes.cardStart)
                .background(Color.White.copy(alpha = 0.7f))
                .border(AppBorders.hairline, GroupGold, AppShapes.cardStart)
                .noRippleClickable(onClick = onOrders)
                .padding(horizontal = AppSpacing.small),
            contentAlignment = Alignment.Center
        ) {
            // In the entry's modifier chain, clip comes before background so the translucent fill
            // takes the cardStart shape. Padding comes after the click handler, so the padded
            // edges are tappable too. The offset moves the entry 16 dp right and 20 dp down, past
            // the banner's corner.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(Res.drawable.group_order_icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                // Tiny gaps keep the order icon, label and arrow apart.
                Spacer(Modifier.width(AppSpacing.tiny))
                Text(
                    text = "团购订单",
                    style = AppTypography.hint,
                    color = GroupText
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                Image(
                    painter = painterResource(Res.drawable.group_go_icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
        // 团购规则正文：贴底、固定高度，可滚动阅读
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(120.dp)
                .padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro)
                .verticalScroll(rememberScrollState())
        ) {
            // The Column has a fixed 120 dp height and scrolls vertically, so long rule text
            // scrolls inside it instead of making the banner taller.
            GroupBuyRuleText(ruleHtml)
        }
    }
}
