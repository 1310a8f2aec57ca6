/*
 * Private building blocks for a gold deposit screen: a section header with an icon beside a bold
 * title, and a bottom footer with an agreement checkbox row above two action buttons. The footer
 * holds no state of its own. The caller supplies the agreement and submitting flags and receives
 * every tap through callbacks. The footer also changes its height and padding depending on whether
 * the soft keyboard is showing.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Read once when the file loads and reused for the footer's divider line.
 */
private val StoreGoldBorder = AppColors.border

/**
 * The 28dp minimum row height matches the 28dp icon, so a short title never makes the row shorter
 * than its icon. The icon has a null content description, so accessibility services treat it as
 * decorative.
 */
@Composable
private fun SectionHeader(iconRes: DrawableResource, title: String) {
    Row(
        modifier = Modifier.heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Image(painterResource(iconRes), null, Modifier.size(28.dp))
        Text(title, color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
    }
}

/**
 * Nothing here blocks submission when agreed is false, so the caller must enforce that.
 */
@Composable
private fun MailDepositFooter(
    keyboardVisible: Boolean,
    agreed: Boolean,
    submitting: Boolean,
    onToggleAgreement: () -> Unit,
    onShowAgreement: () -> Unit,
    onShowAntiFraudAgreement: () -> Unit,
    onMailOrders: () -> Unit,
    onSubmit: () -> Unit,
) {
    // With the keyboard showing, the minimum height drops from StoreGoldLayout.footerHeight to 0
    // and the bottom padding shrinks from large to small, so the footer takes less room above the
    // keyboard.
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .heightIn(min = if (keyboardVisible) 0.dp else StoreGoldLayout.footerHeight)
            // Top divider line along the footer's upper edge
            .drawBehind {
                // drawBehind comes before padding in the chain, so the line spans the full footer
                // width, not the padded width. A 1dp stroke becomes 3px at density 3.
                drawLine(color = StoreGoldBorder, start = Offset.Zero, end = Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            }
            .padding(
                start = AppSpacing.small,
                top = AppSpacing.small,
                end = AppSpacing.small,
                bottom = if (keyboardVisible) AppSpacing.small else AppSpacing.large,
            )
            .testTag("store_gold_footer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The medium horizontal padding indents this row further than the footer's own small
        // padding.
        AgreementCheckRow(
            checked = agreed,
            text = "《寄金协议》",
            onToggle = onToggleAgreement,
            onShowAgreement = onShowAgreement,
            onShowAntiFraud = onShowAntiFraudAgreement,
            modifier = Modifier
                .heightIn(min = 18.dp)
                .padding(horizontal = AppSpacing.medium),
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // While submitting, the primary button shows its loading state, and the test tags let UI
        // tests find each button.
        AppSubmitActions(
            primary = AppSubmitAction("点击提交", onSubmit, loading = submitting, modifier = Modifier.testTag("store_gold_submit")),
            secondary = AppSubmitAction("邮寄订单", onMailOrders, modifier = Modifier.testTag("store_gold_mail_orders")),
        )
    }
}
