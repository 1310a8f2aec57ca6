/*
 * Draws the home screen's gold bar card, which has a fixed height. A header row holds category
 * tabs that scroll sideways and a link to view all categories. Below it sits either an empty-state
 * illustration or a horizontal lazy list of products. All data is read from HomeState, and every
 * tap is passed up through a callback, so the panel keeps no state of its own apart from the tab
 * row's scroll position. A tab shows as selected when its id equals goldBarActiveCategoryId. If no
 * id matches, every tab is drawn unselected.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldBarProduct
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.home_empty_heng

/**
 * File-private aliases for theme colours, so the tab and link styling below can refer to short
 * names.
 */
private val TextDark: Color = AppColors.textPrimary

private val TextHint: Color = AppColors.textHint

private val Gold: Color = AppColors.actionGold

/**
 * 金条区域 —— 首页版。
 * 顶部为可横向滚动的分类 Tab 与"查看分类 >"入口，下方为横向商品列表，无商品时显示空态插画。
 */
@Composable
private fun GoldBarPanel(
    state: HomeState,
    onSelectCategory: (Long) -> Unit,
    onProductClick: (Long) -> Unit,
    onAddToCart: (GoldBarProduct) -> Unit,
    isCartDisabled: (GoldBarProduct) -> Boolean,
    estimate: (GoldBarProduct) -> String,
    onViewAll: () -> Unit,
) {
    // Modifier order matters here. The shadow is applied before the background, so it renders
    // behind the card shape. With clip = false the shadow can spread past the bounds. Padding
    // comes last, so it insets the content without shrinking the shadowed surface. The 170dp
    // height is fixed and has to hold the header, a spacer and the 120dp product area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .shadow(
                elevation = AppElevation.medium,
                shape = AppShapes.card,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.02f),
            )
            .background(AppColors.surface, AppShapes.card)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
    ) {
        // 头部：左分类 Tab / 右"查看分类" —— 紧凑排版
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the tabs only the width that remains after the trailing link is
            // measured. horizontalScroll lets a long category list scroll inside that width
            // instead of pushing the link out of view.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 22.dp)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                // forEach composes every category eagerly, unlike the lazy product list below.
                // With an empty category list the header shows only the link.
                state.goldBarCategories.forEach { category ->
                    val selected = category.id == state.goldBarActiveCategoryId
                    Column(
                        modifier = Modifier
                            .heightIn(min = 22.dp)
                            .clickable { onSelectCategory(category.id) },
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The 17dp minimum height and the shared body line height keep the label
                        // slot the same size whether it uses the selected body style or the
                        // unselected hint style. This stops the row from jumping when the
                        // selection changes.
                        Box(modifier = Modifier.heightIn(min = 17.dp), contentAlignment = Alignment.CenterStart) {
                            Text(
                                text = category.name,
                                style = if (selected) AppTypography.body else AppTypography.hint,
                                color = if (selected) TextDark else TextHint,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                lineHeight = AppTypography.body.lineHeight,
                                maxLines = 1,
                            )
                        }
                        // The selected tab gets a 56dp by 2dp gold underline. The else branch puts
                        // a spacer in its place, so unselected tabs still reserve room below their
                        // labels.
                        Spacer(modifier = Modifier.height(AppSpacing.micro))
                        if (selected) {
                            Box(
                                modifier = Modifier
                                    .width(56.dp)
                                    .height(2.dp)
                                    .clip(AppShapes.tag)
                                    .background(Gold),
                            )
                        } else {
                            Spacer(modifier = Modifier.height(AppSpacing.micro))
                        }
                    }
                }
            }
            // Sits outside the scrolling row, so it stays pinned at the right edge however far the
            // tabs are scrolled.
            Text(
                text = "查看分类 >",
                style = AppTypography.hint,
                color = TextHint,
                modifier = Modifier.noRippleClickable(onViewAll),
            )
        }
        // Gap between the header and the product area; it is part of the 170dp budget.
        Spacer(modifier = Modifier.height(AppSpacing.small))

        // 正常商品库（横向滚动）或空态
        if (state.goldBarProducts.isEmpty()) {
            // 空态插画铺满卡片宽度，高度与商品区一致
            Image(
                painter = painterResource(Res.drawable.home_empty_heng),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().height(120.dp),
            )
        } else {
            // Uses the same 120dp height as the empty-state image, so switching between products
            // and the empty state never changes the card's height.
            LazyRow(
                modifier = Modifier.height(120.dp),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                // Lazy item keys must be unique. Adding the index keeps keys distinct when two
                // entries share an id. For example, two products with id 7 at positions 0 and 3
                // get the keys gold_bar_7_0 and gold_bar_7_3.
                itemsIndexed(
                    state.goldBarProducts,
                    key = { index, product -> "gold_bar_${product.id}_${index}" },
                ) { index, product ->
                    GoldBarProductItem(
                        index,
                        product,
                        state.goldBarProducts,
                        estimate,
                        onProductClick,
                        state,
                        isCartDisabled,
                        onAddToCart,
                    )
                }
            }
        }
    }
}
