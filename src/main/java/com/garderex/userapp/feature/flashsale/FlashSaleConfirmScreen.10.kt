/*
 * Renders the fee breakdown and the agreement consent row of the flash sale confirmation screen.
 * FeeSection reads line amounts from a FlashSaleOrderInfo but takes the payable figure from the
 * confirm state, and draws every line through FeeRow so labels and values share one layout.
 * AgreementSection holds no state: the checked flag and all callbacks come from the caller.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleOrderInfo

private val PriceRed = Color(0xFFFC5445)
private val TextDark = Color(0xFF282828)
/**
 * Unlike the hex colors above, this one comes from the shared theme, so secondary text follows
 * AppColors.
 */
private val TextGray = AppColors.textSecondary

private val Divider = Color(0xFFF0F0F0)

@Composable
private fun FeeSection(info: FlashSaleOrderInfo, state: FlashSaleConfirmState) {
    SectionTitle("金额明细")

    FeeRow("商品总价", "工费：¥${formatMoney(info.totalLaborCost)}")
    // Coupon, freight and additional fees appear only when strictly positive, so a zero amount
    // hides its row, while the labor cost row always shows.
    if (info.couponFee > 0) FeeRow("优惠券抵扣", "-¥${formatMoney(info.couponFee)}")
    if (info.freightFee > 0) FeeRow("运费", "+¥${formatMoney(info.freightFee)}")
    if (info.totalAdditionalAmount > 0) FeeRow("附加费", "+¥${formatMoney(info.totalAdditionalAmount)}")

    HorizontalDivider(modifier = Modifier.padding(vertical = AppSpacing.small), color = Divider)

    // The payable amount is read from the state through flashSaleDisplayPayAmount rather than
    // summed here from info's fields.
    FeeRow("应付金额", "¥${flashSaleDisplayPayAmount(state)}", emphasized = true)
}

@Composable
private fun FeeRow(label: String, value: String, emphasized: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.tiny),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = if (emphasized) TextDark else TextGray,
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal,
            style = AppTypography.body,
        )
        // The weighted spacer takes all leftover width, pinning the label to the start and the
        // value to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = value,
            color = if (emphasized) PriceRed else TextDark,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal,
            style = if (emphasized) AppTypography.inlineAmount else AppTypography.body,
        )
    }
}

@Composable
private fun AgreementSection(
    checked: Boolean,
    onToggle: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenAntiFraudAgreement: () -> Unit,
) {
    AppAgreementRow(
        checked = checked,
        onToggle = onToggle,
        parts = listOf(
            AppAgreementText("我已阅读并同意"),
            AppAgreementText("《云加工协议》", onClick = onOpenAgreement),
            AppAgreementText("《反诈安全协议》", onClick = onOpenAntiFraudAgreement),
        ),
        modifier = Modifier.padding(horizontal = AppSpacing.large, vertical = AppSpacing.compact),
    )
}
