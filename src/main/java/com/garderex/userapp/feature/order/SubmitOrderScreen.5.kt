/*
 * Builds parts of the order-confirmation screen: an address card filled from an OrderConfirm, and
 * a top bar with a fixed title and sizes. Both are stateless and send user actions back through
 * callbacks from the caller.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.data.remote.dto.MallShippingOptionDto
import com.garderex.userapp.domain.model.OrderConfirm

/**
 * Background shared by cards on this screen, taken from the theme's surface color.
 */
private val CardBg = AppColors.surface

// Forwards the chosen shipping option's express type to the selection callback.
private fun orderConfirmContentOption(onSelectExpressType: (String) -> Unit, it: MallShippingOptionDto) = onSelectExpressType(it.expressType)

@Composable
private fun AddressSection(
    confirm: OrderConfirm,
    onSelectAddress: () -> Unit,
) {
    // Only mallType 1 gets the taller card. For example, mallType 0 gives a 73.dp minimum height.
    // The same flag goes to AddressCard so its content matches the card height.
    val isTallCard = confirm.mallType == 1
    val cardHeight = if (isTallCard) 76.dp else 73.dp

    // clip comes before background so the fill is cut to the bottomSheet shape. Swapping them
    // would paint past the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = cardHeight)
            .testTag("submit_order_address_card")
            .clip(AppShapes.bottomSheet)
            .background(CardBg),
    ) {
        AddressCard(
            realName = confirm.realName,
            phone = confirm.phone,
            addressDetail = confirm.addressDetail,
            isDefault = confirm.isDefaultAddress,
            onSelectAddress = onSelectAddress,
            clickable = true,
            isTallCard = isTallCard,
        )
    }
}

@Composable
private fun OrderConfirmTopBar(
    pagePath: String?,
    onBack: () -> Unit,
) {
    // Empty lambdas fill the leading and trailing slots, so AppTopBar gets no extra side content.
    AppTopBar(
        title = "提交订单",
        pagePath = pagePath,
        onBack = onBack,
        minHeight = 44.dp,
        height = 56.dp,
        sideSlotWidth = 40.dp,
        leadingContent = {},
        trailingContent = {},
    )
}
