/*
 * Renders a bottom sheet for choosing how to pay for a membership, drawn over a dimmed scrim that
 * covers the whole screen. The caller owns all state: it passes the price, the available methods,
 * the current selection and whether a payment is in progress, and gets user actions back through
 * callbacks. Tapping the scrim or the close button calls onClose, tapping a method row calls
 * onSelect with that method, and the confirm button calls onConfirm.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_membership_alipay
import userapp.shared.generated.resources.figma_membership_close_vector

/**
 * Shared by the title, the currency symbol and the amount, so they stay one color.
 */
private val MembershipText = AppColors.textPrimary

@Composable
fun MembershipPaymentSheet(
    price: String,
    methods: List<MembershipPaymentMethod>,
    selected: MembershipPaymentMethod,
    isPaying: Boolean,
    onSelect: (MembershipPaymentMethod) -> Unit,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The 55% black scrim fills the screen, and a tap anywhere outside the sheet dismisses it
    // through onClose.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).membershipClickable(onClose)) {
        Column(
            // The empty click handler keeps taps on the sheet from reaching the scrim's close handler.
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(AppShapes.bottomSheet).background(AppColors.surface)
                .membershipClickable {}.navigationBarsPadding()
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = AppSpacing.section, top = AppSpacing.large, end = AppSpacing.section, bottom = AppSpacing.medium), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("选择支付方式", color = MembershipText, style = AppTypography.pageTitle, fontWeight = FontWeight.Bold)
                // A 32dp circular close target that calls the same onClose as the scrim.
                Box(modifier = Modifier.size(32.dp).clip(AppShapes.circle).background(AppColors.surfaceMuted).membershipClickable(onClose), contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(Res.drawable.figma_membership_close_vector), contentDescription = "关闭", modifier = Modifier.size(16.dp))
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.section, vertical = AppSpacing.large),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("支付金额", color = Color(0xFF8A8A8F), style = AppTypography.body)
                Row(verticalAlignment = Alignment.Bottom) {
                    // Both texts sit in a bottom-aligned row, and the bottom padding lifts the
                    // smaller symbol relative to the larger amount.
                    Text("¥", color = MembershipText, fontWeight = FontWeight.Bold, style = AppTypography.largeSymbol, modifier = Modifier.padding(bottom = AppSpacing.tiny))
                    Text(price.asMoneyAmount(), color = MembershipText, fontWeight = FontWeight.Bold, style = AppTypography.largeAmount)
                }
            }
            // Rows appear in the order of methods. If methods is empty, the sheet shows no rows
            // but still shows the confirm button.
            methods.forEach { method ->
                PaymentMethodRow(
                    Res.drawable.figma_membership_alipay,
                    when (method) {
                        MembershipPaymentMethod.ALIPAY -> "支付宝"
                        MembershipPaymentMethod.YIKE_ALIPAY -> "易科支付宝"
                        MembershipPaymentMethod.YIKE_WECHAT -> "易科微信"
                    },
                    selected == method,
                    { onSelect(method) }
                )
            }
            Box(modifier = Modifier.fillMaxWidth().padding(start = AppSpacing.large, top = AppSpacing.section, end = AppSpacing.large, bottom = AppSpacing.medium)) {
                // While isPaying is true, the label switches and the click is ignored, so repeated
                // taps never start a second payment.
                MembershipPrimaryButton(if (isPaying) "正在调起支付…" else "确认支付") {
                    if (!isPaying) onConfirm()
                }
            }
        }
    }
}
