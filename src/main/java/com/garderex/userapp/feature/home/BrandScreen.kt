/*
 * The all-brands page: every brand the shop lists, as logo, name, tagline and rating rows; a tap
 * opens the brand's merchant store. Loaded once from HomeRepository.getAllBrands; a failure shows
 * the status panel with a retry.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.repository.HomeRepository

/**
 * The screen holds its own state rather than using a view model. brands stays null until the first
 * successful load, and that null is what selects the spinner. attempt is a retry counter, and each
 * new value relaunches the load effect. A tap passes the brand's merchantId to onBrandClick, not
 * the brand's own id.
 */
@Composable
fun BrandScreen(
    repository: HomeRepository,
    onBack: () -> Unit,
    onBrandClick: (merchantId: Long) -> Unit,
) {
    // Null means no load has succeeded yet. An empty list means the load succeeded but there are
    // no brands, which shows the empty panel instead of the spinner.
    var brands by remember { mutableStateOf<List<HomeBrand>?>(null) }
    // A non-null message takes priority over everything else in the body, including a list loaded
    // earlier.
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on attempt, so the block runs once on entering composition. Each attempt++ from the
    // retry action cancels any run still going and calls getAllBrands again.
    LaunchedEffect(attempt) {
        // Clearing the message first hides the status panel during a retry. brands is left
        // untouched, so a retry with no earlier success shows the spinner.
        error = null
        // Any ApiResult other than Success or Error falls to the fixed network-failure text, so
        // error is never left null after a failed call.
        when (val result = repository.getAllBrands()) {
            is ApiResult.Success -> brands = result.data
            is ApiResult.Error -> error = result.message
            else -> error = "网络异常，请稍后重试"
        }
    }
    // The padding from the scaffold is applied to the Box, so every state below sits under the
    // title bar.
    AppPageScaffold(title = "全部品牌", pagePath = "pages/brand/index", onBack = onBack, containerColor = AppColors.background) { padding ->
        val list = brands
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                // The error panel wins even when an older list exists. inferCommonStatusType gets
                // an empty first argument and the message as its second.
                error != null -> CommonStatusContent(
                    type = inferCommonStatusType("", error.orEmpty()),
                    onAction = { attempt++ },
                    description = error,
                    actionLabel = "重试",
                    modifier = Modifier.fillMaxSize(),
                )
                // Reached only with no error and no list, that is, while the first load or a retry
                // after failure is still running.
                list == null -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.actionGold)
                list.isEmpty() -> CommonStatusContent(type = CommonStatusType.EMPTY, title = "暂无品牌", modifier = Modifier.fillMaxSize())
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                ) {
                    // Leading and trailing spacer items pad the list ends. Between them, rows are
                    // keyed by brand id, so the ids must be unique: LazyColumn rejects a repeated
                    // key.
                    item { brandSpacerMediumFirst() }
                    items(list, key = { it.id }) { brand -> BrandRow(brand) { onBrandClick(brand.merchantId) } }
                    item { brandSpacerMediumSecond() }
                }
            }
        }
    }
}

@Composable
private fun BrandRow(brand: HomeBrand, onClick: () -> Unit) {
    // The outer horizontal padding is a margin outside the clipped card. The inner padding comes
    // after clickable, so the padded area is part of the tap target too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.medium)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .clickable(onClick = onClick)
            .padding(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo is a 56dp square cropped to fill, with the brand name as its content
        // description.
        AsyncImage(
            model = rememberCachedUrlImage(brand.logoUrl),
            contentDescription = brand.name,
            modifier = Modifier.size(56.dp).clip(AppShapes.card),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives the name column all leftover width, which pushes the rating to the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(brand.name, color = AppColors.textPrimary, style = AppTypography.body, fontWeight = FontWeight.Bold)
            // A blank tagline is left out, so the name sits alone in the column.
            if (brand.tagline.isNotBlank()) Text(brand.tagline, color = AppColors.textSecondary, style = AppTypography.hint)
        }
        // A blank rating shows nothing. Otherwise 分 is appended, so a rating of "4.8" shows as
        // "4.8分".
        if (brand.rating.isNotBlank()) Text("${brand.rating}分", color = AppColors.textGold, style = AppTypography.hint)
    }
}
