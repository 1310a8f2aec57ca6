/*
 * Builds the home screen's lazy-list rows from a HomeState held in a Compose State, and passes
 * user actions back out. Each row reads state.value during composition, so it recomposes when the
 * held HomeState changes. Some actions go straight to the caller's callbacks. Others become
 * HomeEvent objects sent to HomeViewModel through sendEvent. Lambdas that capture the view model
 * are wrapped in remember, so the same instances are reused across recompositions until their keys
 * change.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.GoldBarProduct

// Lazy list item builders of the home screen: the banner carousel, the gold price
// card, the brand panel, the gold bar panel and the sub-category row.
@Composable
private fun LazyItemScope.BannerItem(
    state: State<HomeState>,
    onBannerClick: suspend (HomeBanner) -> Boolean,
) {
    // The full-width surface background sits behind the carousel, while the carousel's own
    // horizontal padding insets the slides from the edges.
    Box(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface),
        contentAlignment = Alignment.TopStart,
    ) {
        BannerCarousel(
            state.value.banners,
            onBannerClick,
            Modifier.padding(horizontal = AppSpacing.small),
        )
    }
}

@Composable
private fun LazyItemScope.GoldPriceItem(
    state: State<HomeState>,
    onGoldPriceClick: () -> Unit,
) {
    // Reading state.value once means all four price fields come from the same HomeState snapshot.
    val home = state.value
    GoldPriceCard(
        home.priceUpdateTime,
        home.goldPriceYuan,
        home.platinumPriceYuan,
        home.silverPriceYuan,
        onGoldPriceClick
    )
}

@Composable
private fun LazyItemScope.BrandItem(
    state: State<HomeState>,
    onBrandClick: () -> Unit,
) {
    Box(
        modifier = Modifier.padding(horizontal = AppSpacing.small),
        contentAlignment = Alignment.TopStart,
    ) {
        BrandPanel(state.value.brands, onBrandClick)
    }
}

// Category selection and cart actions go to the view model; the two handlers
// passed in are handed on to the panel unchanged.
@Composable
private fun LazyItemScope.GoldBarPanelItem(
    vm: HomeViewModel,
    onGoldBarFilter: (String) -> Unit,
    onGoldBarMore: () -> Unit,
    state: State<HomeState>,
) {
    Box(
        modifier = Modifier.padding(horizontal = AppSpacing.small),
        contentAlignment = Alignment.TopStart,
    ) {
        GoldBarPanel(
            state.value,
            remember(vm) { { categoryId: Long -> vm.sendEvent(HomeEvent.SelectGoldBarCategory(categoryId)) } },
            onGoldBarFilter,
            remember(vm) { { product: GoldBarProduct -> vm.sendEvent(HomeEvent.AddGoldBarToCart(product)) } },
            remember(vm) { { product: GoldBarProduct -> vm.sendEvent(HomeEvent.ToggleGoldBarFavorite(product)) } },
            remember(vm) { { product: GoldBarProduct -> vm.sendEvent(HomeEvent.OpenGoldBarProduct(product)) } },
            onGoldBarMore,
        )
    }
}

@Composable
private fun LazyItemScope.SubCategoryItem(
    state: State<HomeState>,
    vm: HomeViewModel,
    onGold: () -> Unit,
) {
    val home = state.value
    SubCategoryRow(
        home,
        remember(vm, onGold) { {
            vm.sendEvent(HomeEvent.SelectAllSubCategories)
            onGold()
        } },
        remember(vm, onGold) { { categoryId: Long ->
            vm.sendEvent(HomeEvent.SelectSubCategory(categoryId))
            onGold()
        } },
    )
}
