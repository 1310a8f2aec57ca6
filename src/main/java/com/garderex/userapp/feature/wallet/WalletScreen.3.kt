/*
 * Shows two bottom-sheet pickers inside OrderBottomSheet: one lists user accounts, and the other
 * passes a coupon list to couponPickerContent. Each picker gets the current selection and reports
 * a tap through onSelect, but only onDismiss closes the sheet. The caller therefore holds both the
 * chosen value and the sheet's visibility, and must feed the new selection back in for the mark to
 * move. The colors at the end reuse theme tokens, except the divider, which is a fixed literal.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.feature.order.OrderBottomSheet
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_bank
import userapp.shared.generated.resources.zfb_icon

@Composable
private fun AccountPicker(
    list: List<UserAccount>,
    onSelect: (UserAccount) -> Unit,
    account: UserAccount?,
    onDismiss: () -> Unit,
) {
    OrderBottomSheet(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(AppSpacing.large)) {
            Text(
                text = "选择到账账户",
                color = WithdrawText,
                fontWeight = FontWeight.Bold,
                style = AppTypography.pageTitle,
            )
            Spacer(Modifier.height(AppSpacing.medium))
            // Each account becomes one tappable row followed by a divider, so an empty list leaves
            // only the title and the button. A tap calls onSelect and nothing else, which keeps
            // the sheet open after a choice.
            list.forEach { item ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .noRippleClickable { onSelect(item) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the exact type string "bank" picks the bank drawable. Any other value,
                    // including a different case, gets the other icon.
                    Image(
                        painter = painterResource(
                            if (item.type == "bank") Res.drawable.shop_bank else Res.drawable.zfb_icon,
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                    )
                    Spacer(Modifier.width(AppSpacing.small))
                    Column(modifier = Modifier.weight(1f)) {
                        // Bank accounts show the bank name; any other account falls back to its name.
                        Text(
                            (item.bankName?.takeIf { item.type == "bank" } ?: item.name),
                            color = WithdrawText,
                            style = AppTypography.body,
                        )
                        // The row always shows the result of maskAccount rather than the raw
                        // number.
                        Text(
                            maskAccount(item.number),
                            color = WithdrawHint,
                            style = AppTypography.hint,
                        )
                    }
                    // Rows are matched by id, not by object identity. With account.id 7, only the
                    // row whose item.id is 7 gets the marker, even if it is a different instance.
                    if (account?.id == item.id) {
                        Text("已选择", color = WithdrawGold, style = AppTypography.body)
                    }
                }
                // The divider follows every row, including the last one, so a line always sits
                // just above the spacer and button.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(AppBorders.divider)
                        .background(WithdrawDivider),
                )
            }
            Spacer(Modifier.height(AppSpacing.medium))
            // The button only dismisses and never calls onSelect, so whatever is confirmed here is
            // the selection the rows already reported.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().heightIn(min = AppSizes.submitButtonMinHeight),
                shape = AppShapes.pill,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = WithdrawGold,
                        contentColor = WithdrawText,
                    ),
                contentPadding = PaddingValues(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            ) {
                submitLabel()
            }
        }
    }
}

@Composable
private fun CouponPicker(
    list: List<Coupon>,
    coupon: Coupon?,
    onSelect: (Coupon) -> Unit,
    onDismiss: () -> Unit,
) {
    // couponPickerContent takes the callback first, then the list and the current coupon, which is
    // a different order from this function's own parameters.
    OrderBottomSheet(onDismiss = onDismiss) { couponPickerContent(onSelect, list, coupon) }
}

private val WithdrawGold = AppColors.actionGold
private val WithdrawText = AppColors.textPrimary
private val WithdrawHint = AppColors.textHint
/**
 * This color is hard-coded, so a change to AppColors won't restyle the account dividers.
 */
private val WithdrawDivider = Color(0xFFF1F3F8)
