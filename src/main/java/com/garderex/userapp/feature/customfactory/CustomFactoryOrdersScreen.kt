/*
 * The custom factory orders page (定制订单列表): the order center's factory panel on a page of its
 * own. A card opens the order, or its confirmation while the order awaits confirmation.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.feature.order.FactoryOrderListEvent
import com.garderex.userapp.feature.order.FactoryOrderListViewModel
import com.garderex.userapp.feature.order.FactoryOrderPanel

@Composable
fun CustomFactoryOrdersScreen(
    viewModel: FactoryOrderListViewModel,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onConfirm: (Long) -> Unit,
    onGoCustom: () -> Unit,
) {
    LaunchedEffect(viewModel) { viewModel.sendEvent(FactoryOrderListEvent.Load) }
    AppPageScaffold(title = "定制订单", pagePath = "custom_factory_orders", onBack = onBack, containerColor = AppColors.background) { padding ->
        Box(Modifier.padding(padding)) {
            FactoryOrderPanel(viewModel, onOpenDetail = onOpenDetail, onConfirm = onConfirm, onEmptyAction = onGoCustom)
        }
    }
}
