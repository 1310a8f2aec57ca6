/*
 * The main screen's bottom bar: home, shopping, publish, content and mine. Tab 2 is the publish
 * button, which opens the publish menu instead of selecting a tab; the other four report their
 * index through onSelect and show selectedIndex in gold.
 */
package com.garderex.userapp.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_cart_vector
import userapp.shared.generated.resources.figma_tab_discover_vector
import userapp.shared.generated.resources.figma_tab_home_vector
import userapp.shared.generated.resources.figma_tab_plus_vector
import userapp.shared.generated.resources.figma_tab_profile_vector

/** Index of the publish button, which is not a selectable tab. */
const val HOME_TAB_PUBLISH = 2

/**
 * Each tab's label is both its caption and its icon's content description, so the publish entry
 * keeps an accessible name even though it shows no caption.
 */
private class HomeBottomTab(val label: String, val icon: DrawableResource)

/**
 * The list position is the tab index used everywhere else: publish must stay at position 2 to
 * match HOME_TAB_PUBLISH, and MainScreen shows content for 0, 1 and 3 and treats any other index
 * as mine. Reordering entries changes what those indexes open.
 */
private val homeBottomTabs = listOf(
    HomeBottomTab("首页", Res.drawable.figma_tab_home_vector),
    HomeBottomTab("商城", Res.drawable.figma_home_cart_vector),
    HomeBottomTab("发布", Res.drawable.figma_tab_plus_vector),
    HomeBottomTab("内容", Res.drawable.figma_tab_discover_vector),
    HomeBottomTab("我的", Res.drawable.figma_tab_profile_vector),
)

/**
 * The highlight is an index comparison, so a selectedIndex outside 0..4 highlights no entry.
 */
@Composable
fun HomeBottomBar(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onPublish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * The background comes before navigationBarsPadding, so the surface colour also fills the
     * system navigation inset. The 56dp height is applied after that padding, so the bar is 56dp
     * plus the inset.
     */
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .navigationBarsPadding()
            .height(56.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        homeBottomTabs.forEachIndexed { index, tab ->
            val color = if (index == selectedIndex) AppColors.actionGold else AppColors.textHint
            // With weight(1f), the five entries split the width equally, and the click area covers
            // the whole column, not just the icon.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { if (index == HOME_TAB_PUBLISH) onPublish() else onSelect(index) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Publish gets a 32dp icon against 22dp for the tabs. It is tinted like any other
                // entry, so it would turn gold if selectedIndex were 2.
                Icon(
                    painter = painterResource(tab.icon),
                    contentDescription = tab.label,
                    tint = color,
                    modifier = Modifier.size(if (index == HOME_TAB_PUBLISH) 32.dp else 22.dp),
                )
                // Only the four real tabs get a caption, drawn in the same colour as their icon.
                if (index != HOME_TAB_PUBLISH) {
                    Text(text = tab.label, color = color, style = AppTypography.bottomTabLabel)
                }
            }
        }
    }
}
