/*
 * Supplies pieces of the ranking list: a full-viewport error item and the table header above the
 * rows. The error item can be used only inside a lazy list, and the header's right-hand column
 * label shares the gold colour defined at the top of the file.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Alias so both the header label and any other ranking text use one gold, changed in one place.
 */
private val RankingDeepGold = AppColors.TextGold

// Full-size error item of the ranking list; tapping it invokes onRetry.
@Composable
private fun LazyItemScope.rankingListErrorItem(message: String, onRetry: () -> Unit) {
    StatusText(
        message,
        Modifier
            .fillParentMaxSize()
            .testTag("ranking_error")
            .noRippleClickable(onRetry)
    )
}

@Composable
private fun RankingTableHeader() {
    // SpaceBetween pins the rank and member label to the left edge and the growth-value label to
    // the right edge, matching the columns of the rows below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 33.dp)
            .background(Color(0xFFFAF8F4))
            .padding(horizontal = AppSpacing.Large),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("名次 & 会员信息", color = AppColors.TextSecondary, fontWeight = FontWeight.Medium, style = AppTypography.AssistLabel)
        Text("成长值", color = RankingDeepGold, fontWeight = FontWeight.Medium, style = AppTypography.AssistLabel)
    }
}
