/*
 * Renders one saved payment account as a fixed-height tappable card. The account's type string
 * picks one of three icons, two single-line texts come from paymentAccountTitle and
 * paymentAccountSubtitle, and a gray chevron sits at the trailing edge. The whole card passes
 * enabled and onEdit to cardNoRippleClickable, so taps are routed back to the caller. The card
 * keeps no state of its own; everything it shows is derived from the account on each
 * recomposition.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.UserAccount
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bank_card_filled_alipay
import userapp.shared.generated.resources.bank_card_filled_bank
import userapp.shared.generated.resources.bank_card_filled_wechat
import userapp.shared.generated.resources.figma_order_chevron_right_vector

/**
 * The subtitle text and the chevron tint both use this value, so their gray tones always match.
 */
private val CardTextGray = AppColors.textHint

@Composable
private fun PaymentAccountCard(
    account: UserAccount,
    enabled: Boolean,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Trimming and lowercasing first lets values that differ only in case or surrounding spaces
    // still match. For example, " WEIXIN" becomes "weixin" and selects the WeChat icon.
    val normalizedType = account.type.trim().lowercase()
    val isBank = normalizedType == "bank"
    // Both spellings lead to the same WeChat branch. An empty or unrecognised type leaves both
    // flags false, which selects the fallback icon below.
    val isWeChat = normalizedType == "wechat" || normalizedType == "weixin"
    // The height comes from BankCardManageLayout rather than from the content, so long text is cut
    // off by maxLines = 1 instead of making the card taller. The test tag embeds account.id, so
    // rows get distinct tags only when their ids differ.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(BankCardManageLayout.accountCardHeight)
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .cardNoRippleClickable(enabled = enabled, onClick = onEdit)
                .testTag("settings_card_row_${account.id}"),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(AppSpacing.medium),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the icon and text all the width left after the chevron, which keeps
            // the chevron pinned to the end however long the text is.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any type other than bank or WeChat falls back to the Alipay icon.
                if (isBank) {
                    // The icons have no contentDescription, so the two text lines are what
                    // identify the account.
                    Image(
                        painter = painterResource(Res.drawable.bank_card_filled_bank),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                    )
                } else if (isWeChat) {
                    Image(
                        painter = painterResource(Res.drawable.bank_card_filled_wechat),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                    )
                } else {
                    Image(
                        painter = painterResource(Res.drawable.bank_card_filled_alipay),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                    )
                }
                Spacer(Modifier.width(AppSpacing.medium))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = paymentAccountTitle(account),
                        color = AppColors.textPrimary,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(AppSpacing.micro))
                    // This line sits a micro spacing below the title and uses the hint style and
                    // shared gray, which sets it apart from the bold title.
                    Text(
                        text = paymentAccountSubtitle(account),
                        color = CardTextGray,
                        style = AppTypography.hint,
                        maxLines = 1,
                    )
                }
            }
            // ColorFilter.tint replaces the vector's own colours with CardTextGray, so the chevron
            // follows the theme's hint colour.
            Image(
                painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(CardTextGray),
            )
        }
    }
}
