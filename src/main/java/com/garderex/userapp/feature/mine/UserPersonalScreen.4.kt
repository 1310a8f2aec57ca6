/*
 * Draws the top navigation row of the personal page. A white back icon sits at the left edge, and
 * a dots icon sits at the right only when a more handler is supplied. Each icon sits in a 40dp tap
 * target that calls its handler through noRippleClickable.
 */
package com.garderex.userapp.feature.mine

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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_mine_back_vector
import userapp.shared.generated.resources.profile_more_horizontal_vector

// Top bar with a back button and, when onMore is given, a more button.
@Composable
private fun ProfileNavigation(
    onBack: () -> Unit,
    onMore: (() -> Unit)?
) {
    // SpaceBetween pushes the two boxes to opposite padded edges, so the more icon always hugs the
    // right side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(UserPersonalLayout.navigationHeight)
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 40dp box is twice the 20dp icon, widening the tap area, while CenterStart keeps the
        // glyph flush with the left padding.
        Box(
            modifier = Modifier
                .size(40.dp)
                .noRippleClickable(onBack)
                .testTag("user_personal_back"),
            contentAlignment = Alignment.CenterStart
        ) {
            // ColorFilter.tint repaints the vector white whatever fill colors the drawable itself
            // defines.
            Image(
                painter = painterResource(Res.drawable.figma_mine_back_vector),
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }

        // A null onMore emits nothing here, so no empty tap target is left on the right.
        onMore?.let {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .noRippleClickable(it)
                    .testTag("user_personal_more"),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Unlike the back icon, no color filter is applied, so the drawable's own colors
                // show.
                Image(
                    painter = painterResource(Res.drawable.profile_more_horizontal_vector),
                    contentDescription = "更多",
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}
