/*
 * Renders two stateless pieces of a gold-report flow: a confirm button pinned to the bottom of a
 * Box, and a modal popup that shows the postage due and one payment option. The caller supplies
 * loading, the postage text and every callback, and it decides when the popup appears and what
 * happens on confirm. The popup stacks a full-screen scrim Box over a bottom-aligned sheet Column.
 * Tapping the scrim or the "×" symbol calls onDismiss, and the gold "确认支付" bar calls onConfirm.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res

/**
 * ReportFooter is a BoxScope extension so that it can use align(Alignment.BottomCenter). It can
 * only be called inside a Box, where it overlays the bottom edge of the other content.
 */
@Composable
private fun BoxScope.ReportFooter(
    loading: Boolean,
    onConfirm: () -> Unit,
) {
    // Modifier order matters here. Background comes before navigationBarsPadding and padding, so
    // the wCardBg fill reaches under the navigation bar while the button itself stays inset. The
    // test tag lets UI tests find the button, and loading is passed straight to AppSubmitButton.
    AppSubmitButton(
        text = "确认报告",
        onClick = onConfirm,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("store_gold_report_confirm")
            .align(Alignment.BottomCenter)
            .background(wCardBg)
            .navigationBarsPadding()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
        loading = loading,
    )
}

/**
 * postage is shown exactly as given after a "¥" prefix, so the caller must format it. For example,
 * "12.00" renders as ¥12.00.
 */
@Composable
private fun ReportPaymentPopup(postage: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // fillMaxSize makes the scrim cover the whole parent, and contentAlignment = BottomCenter
    // pushes the sheet to the bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80000000))
            .noRippleClickable(onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // clip comes before background so that the wCardBg fill takes the bottomSheet shape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppShapes.bottomSheet)
                .background(wCardBg)
                .navigationBarsPadding()
                // swallows taps so they don't reach the dismissing scrim
                .noRippleClickable {}
                .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("选择支付方式", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                // The close symbol calls the same onDismiss as the scrim, so both ways of closing
                // behave the same.
                Text("×", color = wTextHint, style = AppTypography.largeSymbol, modifier = Modifier.noRippleClickable(onDismiss))
            }
            Spacer(modifier = Modifier.height(AppSpacing.large))
            // Alignment.Bottom lines up the smaller label and the larger amount along their bottom
            // edges.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Bottom) {
                Text("需支付快递费", color = wTextGray, style = AppTypography.body)
                Spacer(modifier = Modifier.width(AppSpacing.tiny))
                Text("¥$postage", color = wRedPrice, fontWeight = FontWeight.Bold, style = AppTypography.keyData)
            }
            Spacer(modifier = Modifier.height(AppSpacing.large))
            // This option row has no click handler, so the only payment method cannot be changed.
            // Its indicator is always drawn as selected.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .border(AppBorders.standard, wGold, AppShapes.card)
                    .background(Color(0x0DF8C008))
                    .padding(AppSpacing.medium),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Image(painter = painterResource(Res.drawable.zfb_icon), contentDescription = null, modifier = Modifier.size(32.dp))
                    Spacer(modifier = Modifier.width(AppSpacing.small))
                    Text("支付宝", color = wTextDark, fontWeight = FontWeight.Medium, style = AppTypography.body)
                }
                // The 22dp ring holds a 14dp dot, which leaves a 4dp gap on each side between the
                // dot and the ring edge.
                Box(
                    modifier = Modifier.size(22.dp).clip(AppShapes.circle).border(AppBorders.standard, wGold, AppShapes.circle),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(modifier = Modifier.size(14.dp).clip(AppShapes.circle).background(wGold))
                }
            }
            Spacer(modifier = Modifier.height(AppSpacing.large))
            // heightIn(min = 44.dp) keeps the confirm bar at least 44dp tall even if the text
            // style is small. Every tap goes straight to onConfirm, and nothing here disables the
            // bar during processing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(AppShapes.card)
                    .background(wGold)
                    .noRippleClickable(onConfirm),
                contentAlignment = Alignment.Center,
            ) {
                Text("确认支付", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            }
        }
    }
}
