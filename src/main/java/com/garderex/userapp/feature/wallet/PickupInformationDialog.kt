/*
 * Decides from a withdraw order's fulfillment type and numeric status whether pickup actions and
 * labels apply, and renders the self-pickup information dialog. The dialog reads store details and
 * loading or error flags from a PickupCheckoutState supplied by the caller. It reads the pickup
 * code and receiver details from the order itself. Retry, copy and close are only reported back
 * through callbacks, and the dialog keeps no state of its own.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.WithdrawOrder

/**
 * True only for delivery orders whose status code is 1; any other status, and every self-pickup
 * order, gives false.
 */
internal fun canShowPickupCancellation(order: WithdrawOrder): Boolean {
    return order.fulfillmentType == FulfillmentType.DELIVERY && order.statusCode == 1
}

/**
 * Self-pickup orders qualify unless their status is 3 or 4, the codes pickupInformationLabel maps
 * to its completed and cancelled labels; for example, a self-pickup order with status 2 returns
 * true.
 */
internal fun canShowPickupInformation(order: WithdrawOrder): Boolean {
    return order.fulfillmentType == FulfillmentType.SELF_PICKUP && order.statusCode !in setOf(3, 4)
}

/**
 * Branch order matters: status 4 is checked before the fulfillment type, so a cancelled delivery
 * order still gets a label while other delivery orders get null. For example, delivery with status
 * 3 yields null, and self-pickup with status 3 yields the completed label.
 */
internal fun pickupInformationLabel(order: WithdrawOrder): String? {
    return when {
        order.statusCode == 4 -> "已取消"
        order.fulfillmentType != FulfillmentType.SELF_PICKUP -> null
        order.statusCode == 3 -> "已完成"
        else -> "查看提料信息"
    }
}

@Composable
fun PickupInformationDialog(
    order: WithdrawOrder,
    state: PickupCheckoutState,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onCopyAddress: (String?) -> Unit,
) {
    // Only a close button is shown because dismissText is null, and both that button and an
    // outside dismissal call onClose; the close test tag is passed through confirmModifier.
    AppConfirmDialog(
        title = "自提点信息",
        confirmText = "关闭",
        onConfirm = onClose,
        onDismissRequest = onClose,
        dismissText = null,
        modifier = Modifier.testTag("pickup_information_dialog"),
        confirmModifier = Modifier.testTag("pickup_information_close"),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            // Loading takes precedence over an error, so if both are set only the loading hint
            // shows.
            when {
                state.pickupInfoLoading -> {
                    Text(
                        text = "自提点信息加载中",
                        color = AppColors.textSecondary,
                        style = AppTypography.hint,
                    )
                }

                // The retry text only calls onRetry, and clearing the error or reloading is left
                // to the caller.
                state.pickupInfoError != null -> {
                    Text(
                        text = state.pickupInfoError,
                        color = AppColors.error,
                        style = AppTypography.hint,
                    )
                    Text(
                        text = "重新加载",
                        modifier =
                            Modifier
                                .testTag("pickup_information_retry")
                                .clickable(onClick = onRetry),
                        color = AppColors.textGold,
                        style = AppTypography.body,
                    )
                }

                else -> {
                    // takeUnless with isNullOrBlank maps null, empty or whitespace-only names to
                    // the placeholder text.
                    Text(
                        text = state.pickupStoreName.takeUnless { it.isNullOrBlank() } ?: "暂无自提点名称",
                        color = AppColors.textPrimary,
                        style = AppTypography.sectionTitle,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) gives the address the remaining row width, so the copy link
                        // keeps its place beside long addresses.
                        Text(
                            text = state.pickupStoreAddress.takeUnless { it.isNullOrBlank() } ?: "暂无自提地址",
                            modifier = Modifier.weight(1f),
                            color = AppColors.textSecondary,
                            style = AppTypography.body,
                        )
                        // The copy link is only composed when the address is non-blank, even
                        // though onCopyAddress accepts a nullable String.
                        if (!state.pickupStoreAddress.isNullOrBlank()) {
                            Text(
                                text = "复制",
                                modifier =
                                    Modifier
                                        .testTag("pickup_information_copy_address")
                                        .clickable { onCopyAddress(state.pickupStoreAddress) },
                                color = AppColors.textGold,
                                style = AppTypography.hint,
                            )
                        }
                    }
                    Text(
                        text = "营业时间：${state.pickupStoreHours.takeUnless { it.isNullOrBlank() } ?: "暂无"}",
                        color = AppColors.textSecondary,
                        style = AppTypography.hint,
                    )
                }
            }
            // This line and the ones below sit outside the when, so they render in every state,
            // including loading and error.
            Text(
                text = "* 请携带本人身份证原件前往门店提货",
                color = AppColors.textSecondary,
                style = AppTypography.hint,
            )
            Text(
                text = "提料码",
                color = AppColors.textSecondary,
                style = AppTypography.hint,
            )
            // The pickup code comes from the order rather than the checkout state, so it still
            // shows while store info is loading or has failed.
            Text(
                text = order.pickupCode.takeUnless { it.isNullOrBlank() } ?: "暂无",
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag("pickup_information_code"),
                color = AppColors.textGold,
                textAlign = TextAlign.Center,
                style =
                    AppTypography.keyData.copy(
                        letterSpacing = 2.sp,
                    ),
            )
            // Receiver name and phone use the same placeholder when null or blank.
            Text(
                text = "自提人：${order.receiverName.takeUnless { it.isNullOrBlank() } ?: "暂无"}",
                color = AppColors.textPrimary,
                style = AppTypography.body,
            )
            Text(
                text = "联系电话：${order.receiverPhone.takeUnless { it.isNullOrBlank() } ?: "暂无"}",
                color = AppColors.textPrimary,
                style = AppTypography.body,
            )
        }
    }
}
