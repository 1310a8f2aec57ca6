/*
 * Renders the centered empty state for bank card management: an illustration above a title and a
 * hint line. The caller's modifier sets the panel's size and placement, and the composable adds
 * horizontal padding and a test tag to it. Test tags on the container and the image let UI tests
 * find each piece without relying on the text.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bank_card_empty_character

/**
 * Alias of the theme hint color, used only for the secondary hint line.
 */
private val CardTextGray = AppColors.textHint

// Empty state of the bank card list: a cropped illustration above a title and a hint line.
@Composable
private fun BankCardEmptyState(modifier: Modifier = Modifier) {
    // The Box centers the column inside whatever bounds the caller's modifier gives, so the
    // content stays in the middle of a larger area.
    Box(
        modifier = modifier
            .padding(horizontal = AppSpacing.spacious)
            .testTag("bank-card-empty-content"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image is drawn at 80% of the layout's empty-image size, so a 200.dp width would
            // render at 160.dp. Crop fills that box while keeping the aspect ratio and trims any
            // overflow, then clip applies the shared image shape. The content description repeats
            // the title text for accessibility.
            Image(
                painter = painterResource(Res.drawable.bank_card_empty_character),
                contentDescription = "暂无卡片",
                modifier = Modifier
                    .size(
                        width = BankCardManageLayout.emptyImageWidth * 0.8f,
                        height = BankCardManageLayout.emptyImageHeight * 0.8f,
                    )
                    .clip(AppShapes.image)
                    .testTag("bank-card-empty-image"),
                contentScale = ContentScale.Crop,
            )
            // Minimum heights here and on each Text keep the block's height steady while still
            // letting it grow when the user scales up fonts.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 47.dp),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An explicit Bold weight overrides whatever weight the sectionTitle style
                // carries.
                Text(
                    text = "暂无卡片",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 19.dp),
                    color = AppColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = AppTypography.sectionTitle,
                )
                // The hint line uses the muted gray and the smaller hint style to sit below the
                // title.
                Text(
                    text = "快去挑选你心仪的珠宝吧~",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 16.dp),
                    color = CardTextGray,
                    textAlign = TextAlign.Center,
                    style = AppTypography.hint,
                )
            }
        }
    }
}
