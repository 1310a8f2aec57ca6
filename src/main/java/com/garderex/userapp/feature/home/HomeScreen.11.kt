/*
 * Builds the home screen's service row from a fixed list of five entries, each pairing a label, a
 * drawable resource and a click callback. The entries are drawn left to right inside a shadowed,
 * clipped card. The caller supplies all five callbacks, and each entry's column passes its
 * callback to noRippleClickable, so a tap goes straight back to the caller. Each entry can carry
 * its own icon scale and vertical offset, so one icon can be adjusted without changing the shared
 * 56dp size.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_service_beimall
import userapp.shared.generated.resources.figma_service_extract
import userapp.shared.generated.resources.figma_service_membership
import userapp.shared.generated.resources.figma_service_recharge
import userapp.shared.generated.resources.figma_service_recycle

/**
 * Every label uses this colour, read once from the theme.
 */
private val TextDark = AppColors.textPrimary

// Card-styled row of the home screen's service entries, each icon with its label below.
@Composable
private fun ServiceGrid(
    onRecharge: () -> Unit,
    onRecycle: () -> Unit,
    onExtract: () -> Unit,
    onBeiMall: () -> Unit,
    onMembership: () -> Unit,
) {
    // The shadow and the clip use the same shape, so the shadow outline and the clipped background
    // share the same corners.
    val card = AppShapes.Card
    // List order is the on-screen order, left to right. The extract entry passes two extra values
    // that feed the icon scale and offset read below, while the other entries keep HomeService's
    // defaults.
    val services = listOf(
        HomeService("充值", Res.drawable.figma_service_recharge, onRecharge),
        HomeService("回收/旧换", Res.drawable.figma_service_recycle, onRecycle),
        HomeService("提金", Res.drawable.figma_service_extract, onExtract, 1.42f, 4.0f),
        HomeService("贝币商城", Res.drawable.figma_service_beimall, onBeiMall),
        HomeService("会员权益", Res.drawable.figma_service_membership, onMembership),
    )
    // Modifier order matters here. The shadow comes before the clip so it is not cut away, the
    // background comes after the clip so it fills only the card shape, and the padding comes last
    // so it insets the content inside the painted card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.Raised,
                shape = card,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f),
            )
            .clip(card)
            .background(AppColors.Surface)
            .padding(horizontal = AppSpacing.Small, vertical = AppSpacing.Large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives each of the five columns an equal share of the padded width, and
        // heightIn keeps every column at least 80dp tall.
        services.forEach { service ->
            Column(
                modifier = noRippleClickable(Modifier.weight(1f).heightIn(min = 80.dp), service.onClick),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Offset and graphicsLayer scaling apply only when placing and drawing, so a
                // shifted or enlarged icon still takes up its 56dp layout slot and never moves the
                // label. The label also serves as the accessibility description.
                Image(
                    painter = painterResource(service.icon),
                    contentDescription = service.label,
                    modifier = Modifier
                        .size(56.dp)
                        .offset(y = service.iconOffsetYDp.dp)
                        .graphicsLayer(
                            scaleX = service.iconScale,
                            scaleY = service.iconScale,
                        ),
                    contentScale = ContentScale.Fit,
                )
                Spacer(modifier = Modifier.height(AppSpacing.Small))
                // The label is kept to one line so it cannot grow the column taller inside its
                // narrow share of the row.
                Text(text = service.label, color = TextDark, maxLines = 1, style = AppTypography.Hint)
            }
        }
    }
}
