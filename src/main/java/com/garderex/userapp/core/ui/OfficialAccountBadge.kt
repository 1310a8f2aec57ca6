/*
 * Draws a small tinted badge beside an official account's name and shows a tip when it is tapped.
 * The tap sets a flag remembered per userId. A LaunchedEffect keyed on that flag clears it after
 * 1800 ms, and AppTip is composed only while the flag is true.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.isOfficialAccount
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_recommend_badge_vector

@Composable
fun OfficialAccountBadge(
    userId: Long?,
    modifier: Modifier = Modifier
) {
    // Non-official ids emit nothing and never create the tip state below.
    if (!isOfficialAccount(userId)) return

    // Keyed on userId, so a different account starts with the tip hidden.
    var showTip by remember(userId) { mutableStateOf(false) }
    // Hide the tip again after a short delay.
    LaunchedEffect(showTip) {
        // Tapping again while the tip is shown sets true to true, which is no change, so the timer
        // is not restarted.
        if (showTip) {
            delay(1800)
            showTip = false
        }
    }

    Image(
        painter = painterResource(Res.drawable.figma_recommend_badge_vector),
        contentDescription = "官方账号",
        modifier = modifier
            .padding(start = AppSpacing.tiny)
            .size(AppSizes.iconSmall)
            .clickable(onClickLabel = "查看官方认证说明") { showTip = true },
        colorFilter = ColorFilter.tint(AppColors.officialAccount)
    )

    // AppTip is emitted as a sibling after the image, so the caller's layout decides where it
    // appears.
    if (showTip) {
        AppTip(message = "平台官方账号，放心关注")
    }
}
