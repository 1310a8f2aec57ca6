/*
 * Renders the precious-metals section of the store-gold form as a private composable. It reads
 * every value from a StoreGoldState and reports every user action as a StoreGoldEvent through
 * onEvent, so the card keeps no state of its own. A header row holds a section title and a rules
 * button, with a tip next to the button when the state says the rules must be read. Below it are
 * four weight rows in a fixed order (au, kau, pt, ag) and a closing footnote.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.store_gold_scale

/**
 * These colours are private to this file; the two accent values only alias theme colours, so a
 * theme change carries through to the rules button.
 */
private val TipRed = Color(0xFFE84C3D)
private val StoreGoldAccent = AppColors.actionGold
private val StoreGoldAction = AppColors.textGold
private val StoreGoldIconBg = Color(0xFFFFF9E6)

/**
 * Each weight row shows the matching weight from state and wraps its edits in the matching change
 * event. What is on screen therefore follows whatever the event handler writes back into the
 * state.
 */
@Composable
private fun MetalsCard(
    state: StoreGoldState,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // Modifier order matters here. The shadow comes before the clip and has clip = false, so it
    // draws outside the rounded card. The background comes after the clip so it takes the card
    // shape, and the padding comes last so the content sits inside the coloured area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.metalsCardHeight)
            .shadow(
                AppElevation.raised,
                AppShapes.card,
                clip = false,
                ambientColor = Color(0x08000000),
                spotColor = Color(0x08000000),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium)
            .testTag("store_gold_metals_card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pushes the section title to the left edge and the tip-plus-button group to
        // the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionHeader(Res.drawable.store_gold_scale, "贵金属明细")
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The update notice shows only while rulesReadRequired is true; it is limited to
                // one line so it cannot push the button out of the row.
                if (state.rulesReadRequired) {
                    Text(
                        text = "存金规则已更新",
                        color = TipRed,
                        maxLines = 1,
                        style = AppTypography.assistLabel,
                    )
                }
                // The click handler comes before the padding, so the whole padded pill responds to
                // taps, not just the text. The test tag lets UI tests find the button that sends
                // ShowRules.
                Box(
                    modifier = Modifier
                        .heightIn(min = 26.dp)
                        .clip(AppShapes.largeCard)
                        .background(StoreGoldIconBg)
                        .border(AppBorders.standard, StoreGoldAccent, AppShapes.largeCard)
                        .noRippleClickable { onEvent(StoreGoldEvent.ShowRules) }
                        .padding(horizontal = AppSpacing.medium)
                        .testTag("store_gold_rules_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "存金规则", color = StoreGoldAction, fontWeight = FontWeight.Bold, style = AppTypography.hint)
                }
            }
        }

        Spacer(Modifier.height(AppSpacing.small))

        // The second argument is the value shown and the fourth is a short metal key. Any change
        // is wrapped in that metal's own event, so the four rows never write to each other's
        // fields.
        WeightRow(
            "黄金金重",
            state.auWeight,
            "请输入黄金金重",
            "au",
            { onEvent(StoreGoldEvent.AuWeightChanged(it)) },
        )
        Spacer(Modifier.height(AppSpacing.small))
        WeightRow(
            "K金金重",
            state.kauWeight,
            "请输入K金金重",
            "kau",
            { onEvent(StoreGoldEvent.KauWeightChanged(it)) },
        )
        Spacer(Modifier.height(AppSpacing.small))
        WeightRow(
            "铂金金重",
            state.ptWeight,
            "请输入铂金金重",
            "pt",
            { onEvent(StoreGoldEvent.PtWeightChanged(it)) },
        )
        Spacer(Modifier.height(AppSpacing.small))
        WeightRow(
            "白银金重",
            state.agWeight,
            "请输入白银金重",
            "ag",
            { onEvent(StoreGoldEvent.AgWeightChanged(it)) },
        )
        Spacer(Modifier.height(AppSpacing.small))
        // The footnote tells the user that rows for products they do not have may be left empty.
        Text(
            text = "* 若无相关产品，可不用填写",
            color = TipRed,
            style = AppTypography.hint,
        )
    }
}
