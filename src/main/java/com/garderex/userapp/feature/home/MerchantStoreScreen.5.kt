/*
 * Draws a merchant store's top bar with a back icon at the start and a search icon and a chat icon
 * grouped at the end. Each icon runs the callback passed in for it. All three go through one
 * helper that wraps a drawable in a fixed 32 dp tap box and tints it white.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_search_vector
import userapp.shared.generated.resources.figma_product_back_vector
import userapp.shared.generated.resources.merchant_store_message

@Composable
private fun MerchantNavBar(
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onMerchantChat: () -> Unit,
    onShare: () -> Unit,
) {
    // With two children, SpaceBetween pins the back button to the start edge and the icon group to
    // the end edge of the 44 dp row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = AppSpacing.medium),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderIconButton(
            resource = Res.drawable.figma_product_back_vector,
            contentDescription = "返回",
            onClick = onBack,
        )
        // Keeps search and chat together, spaced by AppSpacing.large. Top alignment is enough
        // because every button box is 32 dp tall whatever its icon size.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
            verticalAlignment = Alignment.Top,
        ) {
            // Its 22 dp icon is smaller than the 24 dp default but sits in the same 32 dp box.
            HeaderIconButton(
                resource = Res.drawable.figma_home_search_vector,
                contentDescription = "搜索商品",
                onClick = onSearch,
                iconSize = 22.dp,
            )
            HeaderIconButton(
                resource = Res.drawable.merchant_store_message,
                contentDescription = "联系商家",
                onClick = onMerchantChat,
                iconSize = AppSizes.iconMedium,
            )
        }
    }
}

@Composable
private fun HeaderIconButton(
    resource: DrawableResource,
    contentDescription: String,
    onClick: () -> Unit,
    iconSize: Dp = 24.dp,
) {
    // The box, not the image, takes the click, so every button has a 32 dp hit area whatever
    // iconSize is. The icon is centered in it.
    Box(
        modifier = Modifier.size(32.dp).noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(resource),
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}
