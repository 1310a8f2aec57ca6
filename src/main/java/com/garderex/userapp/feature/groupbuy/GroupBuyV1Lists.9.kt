/*
 * Renders the empty state of the group-buy list: an image sized from the height its
 * BoxWithConstraints parent allows, a spacer, then a message picked from the state's page and
 * activity tab.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_buy_empty

// Empty-state content of the group-buy list, laid out inside a BoxWithConstraints.
// The image is capped at 200.5dp high and shrinks to leave 64dp of the available height.
@Composable
private fun BoxWithConstraintsScope.GroupBuyListEmptyContent(state: GroupBuyV1State) {
    // For example, a maxHeight of 150dp gives 86dp, 300dp gives the 200.5dp cap, and 40dp clamps
    // to 0dp so the size never goes negative.
    val imageHeight = minOf(200.5.dp, maxOf(maxHeight - 64.dp, 0.dp))
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Width is the height times a fixed factor, so the width-to-height ratio stays the same as
        // the image shrinks; the null content description marks it as decorative for accessibility
        // services.
        Image(
            painter = painterResource(Res.drawable.group_buy_empty),
            contentDescription = null,
            modifier = Modifier.size(width = imageHeight * 1.0972569f, height = imageHeight),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(AppSpacing.large))
        // The page check comes first, so on the orders page the activity tab is ignored; any tab
        // other than HISTORY falls to the last message.
        val emptyText = when {
            state.page == "orders" -> "\u6682\u65e0\u56e2\u8d2d\u8ba2\u5355"
            state.activityTab == "HISTORY" -> "\u6682\u65e0\u5386\u53f2\u56e2\u8d2d"
            else -> "\u6682\u65e0\u8fdb\u884c\u4e2d\u7684\u56e2\u8d2d"
        }
        Text(
            text = emptyText,
            color = AppColors.textPrimary,
            style = AppTypography.body.copy(fontSize = 16.sp),
        )
    }
}
