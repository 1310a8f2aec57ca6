/*
 * Holds slot content for the wallet records and stock records screens: a retry prompt for each,
 * plus the back icon and title of the stock records box-based top bar. The icon and title both use
 * StockRecordsLayout.topBarContentOffsetY, so changing that value moves them together and keeps
 * them aligned.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_settings_back_vector

internal val walletRecordsRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "加载失败，点击重试",
        color = RecordsGray,
        style = AppTypography.hint
    )
}
/**
 * The offset moves only where the icon is drawn, not the space it takes in the box. Unlike the
 * title, its tint is a literal Color value rather than a named constant, so it won't follow
 * changes to StockRecordsText.
 */
internal val stockRecordsBackIcon: @Composable BoxScope.() -> Unit = {
    Image(
        painter = painterResource(Res.drawable.figma_settings_back_vector),
        contentDescription = "返回",
        modifier = Modifier.size(24.dp)
            .offset(y = StockRecordsLayout.topBarContentOffsetY),
        colorFilter = ColorFilter.tint(Color(4280230689))
    )
}
/**
 * Takes the title as a parameter, so one instance serves any caller, and long titles are cut to
 * one line with an ellipsis instead of wrapping.
 */
internal val stockRecordsTitle: @Composable BoxScope.(String) -> Unit = { title ->
    Text(
        text = title,
        modifier = Modifier.offset(y = StockRecordsLayout.topBarContentOffsetY),
        color = StockRecordsText,
        fontWeight = FontWeight.Bold,
        style = AppTypography.pageTitle,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
internal val stockRecordsRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "加载失败，点击重试",
        color = StockRecordsHint,
        style = AppTypography.hint
    )
}
