/*
 * Builds the wallet's store-gold screen pieces: a two-tab header for choosing the deposit mode and
 * the scrollable form shown for mail deposit. The tabs hold no selection of their own; the caller
 * passes `selectedTab` in and receives taps through `onTabSelected`, so the highlight moves only
 * when the caller supplies the new index. The mail form passes one shared `StoreGoldState` to its
 * three cards and routes their input back through callbacks.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Draws one tab per title and highlights the one whose index equals `selectedTab`. For example,
 * with `selectedTab` = 1 the second tab is bold with `wTextDark` text and an accent bar, while the
 * first uses `wTextHint` and a transparent bar. A value outside 0..1 highlights neither tab.
 */
@Composable
private fun StoreGoldTabs(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.tabBarHeight)
            .background(AppColors.surface)
            .padding(vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tab index 0 is mail deposit, index 1 is no-logistics deposit.
        listOf("邮寄存金", "无物流存金").forEachIndexed { index, title ->
            val selected = selectedTab == index
            // The `weight(1f)` on each tab splits the row width into equal halves.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = StoreGoldLayout.tabItemHeight)
                    .testTag(
                        if (index == 0) {
                            "store_gold_mail_tab"
                        } else {
                            "store_gold_no_logistics_tab"
                        },
                    )
                    .noRippleClickable {
                        // This only reports the tapped index. The caller must update
                        // `selectedTab`, or the highlight stays where it was.
                        onTabSelected(index)
                    }
                    .padding(vertical = StoreGoldLayout.tabItemVerticalPadding),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    color = if (selected) wTextDark else wTextHint,
                    style = AppTypography.sectionTitle,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
                Box(
                    modifier = Modifier
                        .width(32.dp)
                        .height(3.dp)
                        .clip(AppShapes.tag)
                        .background(
                            if (selected) {
                                StoreGoldAccent
                            } else {
                                // The bar is still drawn, only transparent, so unselected tabs
                                // keep the same 3dp height and the titles stay aligned.
                                Color.Transparent
                            },
                        ),
                )
            }
        }
    }
}

/**
 * Stacks the receiver, express and metals cards in one column that scrolls vertically, so a long
 * form still fits the screen.
 */
@Composable
private fun MailDepositForm(
    state: StoreGoldState,
    onCopyAddress: () -> Unit,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical)
            .testTag("store_gold_content"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the receiver card gets the copy-address callback. The other two cards send their
        // input through `onEvent`.
        ReceiverCard(state = state, onCopyAddress = onCopyAddress)
        ExpressCard(state = state, onEvent = onEvent)
        MetalsCard(state = state, onEvent = onEvent)
    }
}

/**
 * The single accent color used for the selected tab's underline.
 */
private val StoreGoldAccent = AppColors.actionGold
