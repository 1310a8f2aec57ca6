/*
 * The custom factory (定制工厂) home page: the process categories, the products of the chosen
 * category (all categories when none is chosen) with their process fee per gram, and the way to
 * the factory orders. Effects of CustomFactoryViewModel go through CustomFactoryEffectCollector.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Category filter chip; the selected chip swaps text and background colours. The first padding
 * sits outside the background and spaces the chips apart, while the last one is inside the
 * clickable area and enlarges the tap target.
 */
@Composable
private fun CategoryChip(name: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        name,
        color = if (selected) AppColors.surface else AppColors.textPrimary,
        modifier = Modifier.padding(4.dp)
            .background(if (selected) AppColors.textPrimary else AppColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * Reads CustomFactoryViewModel's state and sends every action as a CustomFactoryEvent, except the
 * back button, which calls onBack directly. Opening a product or the order list is handed to the
 * view model. Only the effect collector holds onOpenProduct and onOpenOrders.
 */
@Composable
fun CustomFactoryScreen(
    viewModel: CustomFactoryViewModel,
    onBack: () -> Unit,
    onOpenProduct: (Long) -> Unit,
    onOpenOrders: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The collector and the Load below are both keyed on the view model, so each starts once per
    // view model instance and not on recomposition.
    LaunchedEffect(viewModel) { viewModel.effect.collect(CustomFactoryEffectCollector(snackbarHostState, onOpenProduct, onOpenOrders)) }
    LaunchedEffect(viewModel) { viewModel.sendEvent(CustomFactoryEvent.Load) }
    // No selected category ("全部") shows state.products. Otherwise the category's list from
    // productsByCategory is shown, or an empty list when the map has no entry for that id, which
    // then falls into the empty states below.
    val shown = state.selectedCategoryId?.let { state.productsByCategory[it].orEmpty() } ?: state.products
    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().background(AppColors.surface).padding(8.dp)) {
                TextButton(onClick = onBack) { Text("返回") }
                Text("定制工厂", style = AppTypography.pageTitle, color = AppColors.textPrimary, modifier = Modifier.padding(top = 10.dp).weight(1f))
                // Sends OpenOrders to the view model instead of calling onOpenOrders here.
                TextButton(onClick = { viewModel.sendEvent(CustomFactoryEvent.OpenOrders) }) { Text("定制订单") }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppColors.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // The "全部" chip always comes first and is selected exactly when no category id is
                // chosen; tapping it sends SelectCategory(null).
                item { CategoryChip("全部", state.selectedCategoryId == null) { viewModel.sendEvent(CustomFactoryEvent.SelectCategory(null)) } }
                // Keyed by category id; Compose lazy lists fail on duplicate keys, so ids must be
                // unique within state.categories.
                items(state.categories, key = { it.id }) { category ->
                    CategoryChip(category.name, category.id == state.selectedCategoryId) {
                        viewModel.sendEvent(CustomFactoryEvent.SelectCategory(category.id))
                    }
                }
            }
            when {
                // Loading and error take over only while the shown list is empty. With three
                // products already shown, a refresh or an error leaves the list on screen.
                state.loading && shown.isEmpty() -> Text("加载中…", modifier = Modifier.padding(16.dp))
                state.error != null && shown.isEmpty() ->
                    TextButton(onClick = { viewModel.sendEvent(CustomFactoryEvent.Refresh) }) { Text("${state.error}，点击重试") }
                shown.isEmpty() -> Text("暂无定制商品", modifier = Modifier.padding(16.dp), color = AppColors.textSecondary)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keyed by product id, with the same uniqueness rule as the category chips;
                    // tapping a card sends OpenProduct with that id.
                    items(shown, key = { it.id }) { product ->
                        Column(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                                .background(AppColors.surface)
                                .clickable { viewModel.sendEvent(CustomFactoryEvent.OpenProduct(product.id)) }
                                .padding(12.dp),
                        ) {
                            Text(product.name, style = AppTypography.body, color = AppColors.textPrimary)
                            // The fee per gram and the sales count are shown exactly as the model
                            // holds them, with no formatting here.
                            Text(
                                "工费 ${product.feePerGramYuan} 元/克 · 已定制 ${product.salesCount}",
                                style = AppTypography.hint,
                                color = AppColors.textSecondary,
                            )
                        }
                    }
                }
            }
        }
    }
}
